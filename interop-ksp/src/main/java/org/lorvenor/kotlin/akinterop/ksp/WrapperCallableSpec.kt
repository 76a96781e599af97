package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.CodeBlock

/**
 * Describes a TS-callable wrapper function in a target-agnostic way.
 *
 * The optional-dispatch body emitter uses this spec to generate the common
 * `argc` checking skeleton, delegating call-expression formatting and return
 * marshalling to caller-supplied lambdas.
 */
class WrapperCallableSpec(
    /** Human-readable context for error messages (e.g. "doSomething"). */
    val errorContext: String,

    /** The callable's parameters. */
    val params: List<ParamInfo>,

    /** The callable's return type. */
    val returnType: ExportType,

    /**
     * Builds the Kotlin call expression given the named-arg string and positional-args string.
     *
     * @param namedArgs  `"a = a, b = b"` — suitable for the shim dispatch path.
     * @param argsList   `"a, b"` — suitable for the plain dispatch path.
     */
    val buildCallExpr: (namedArgs: String, argsList: String) -> String,

    /**
     * Custom return-tail emitter. When non-null, replaces the default
     * [CodegenHelpers.addSyncReturn]/[CodegenHelpers.addSuspendReturn].
     */
    val emitReturnTail: ((CodeBlock.Builder, String, MutableSet<String>) -> Unit)? = null,

    /**
     * Whether this spec describes a `suspend` function. Suspend functions
     * always return a Promise (`Promise<Unit>` for `Unit`-return), so they
     * must NOT use the `Unit → getArkUndefined` shortcut.
     */
    val isSuspend: Boolean = false,
)
