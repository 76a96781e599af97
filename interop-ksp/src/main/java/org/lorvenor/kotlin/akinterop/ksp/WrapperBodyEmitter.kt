package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock

/**
 * Shared emitter for wrapper-function body code.
 *
 * Produces the NAPI wrapper body for optional parameter dispatch with
 * argc bounds checking. Used by both top-level functions and class
 * constructors/methods.
 */

private val FFI_PERF_TRACER = ClassName("org.lorvenor.kotlin.akinterop.debug", "FFIPerfTracer")

/**
 * Emit the wrapper-function body for a callable (constructor, method, or top-level function).
 *
 * Generates `wrapFFICall` with appropriate argument extraction, argc bounds checking,
 * and result-marshalling code.
 *
 * @param spec       The structured description of the callable.
 * @param body       The [CodeBlock.Builder] to append generated statements to.
 * @param napiImports Accumulator for napi_ helper function names imported by generated code.
 * @param traceLogging Whether to emit FFI performance-tracer instrumentation.
 */
fun emitWrapperBody(
    spec: WrapperCallableSpec,
    body: CodeBlock.Builder,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
    debugLogging: Boolean = false,
    traceLogging: Boolean = false,
) {
    val params = spec.params
    val trailingOptional = CodegenHelpers.trailingOptionalCount(params)
    val isUnit = spec.returnType.fqn == "kotlin.Unit"
    // Suspend callables never get the tracer block, because their result is produced
    // asynchronously.
    val traceEnabled = traceLogging && !spec.isSuspend // suspend functions are not traced

    // Build a return emitter: use the spec's override if provided, otherwise the standard helpers.
    // Decorate with debug logging when enabled.
    val baseTail: (CodeBlock.Builder, String) -> Unit =
        spec.emitReturnTail?.let { tail -> { b: CodeBlock.Builder, c: String -> tail(b, c, napiImports) } }
            ?: if (spec.isSuspend) {
                { b, c -> with(CodegenHelpers) { b.addSuspendReturn(c, spec.returnType, napiImports, spec.errorContext, typeRegistry) } }
            } else {
                { b, c -> with(CodegenHelpers) { b.addSyncReturn(c, spec.returnType, napiImports, typeRegistry) } }
            }
    val emitTail: (CodeBlock.Builder, String) -> Unit = when {
        // The wrapped call is bound to `_debugResult` first, so the return tail marshals a plain
        // variable rather than the whole withDebugLog expression.
        debugLogging && !spec.isSuspend && !isUnit -> { b, c ->
            // Non-suspend with return value: unify into single call with return type.
            b.addStatement("val _debugResult = %L", c)
            if (spec.emitReturnTail != null) {
                spec.emitReturnTail.invoke(b, "_debugResult", napiImports)
            } else {
                with(CodegenHelpers) { b.addSyncReturn("_debugResult", spec.returnType, napiImports, typeRegistry) }
            }
        }
        // Unit with debug logging evaluates the call for its effect and returns undefined
        // directly. This path never invokes spec.emitReturnTail or baseTail.
        debugLogging && !spec.isSuspend && isUnit -> { b, c ->
            // Non-suspend Unit return: just execute the call and return undefined.
            b.addStatement("%L", c)
            napiImports.add("getArkUndefined")
            b.addStatement("getArkUndefined(theEnv)")
        }
        // callExpr is already wrapped in withDebugLogSuspend by the caller, so only the standard
        // tail is needed.
        debugLogging && spec.isSuspend -> { b, c ->
            // Suspend functions: the call expression is already wrapped, so use the base return tail.
            baseTail(b, c)
        }
        else -> baseTail
    }

    // Trace wrapping: wrap body in tracer.trace { } for non-suspend sync functions
    if (traceEnabled) {
        body.beginControlFlow("return %T.trace(%S)", FFI_PERF_TRACER, spec.errorContext)
    }

    if (trailingOptional > 0) {
        emitOptionalDispatchBody(spec, body, napiImports, typeRegistry, trailingOptional, emitTail, debugLogging, traceEnabled)
    } else {
        emitPlainBody(spec, body, napiImports, typeRegistry, emitTail, debugLogging, traceEnabled)
    }

    // Close trace wrapping lambda
    if (traceEnabled) {
        // Closes the block opened above; both are keyed on the same traceEnabled.
        body.endControlFlow()
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// Shared optional-dispatch emitter
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Callers provide a [WrapperCallableSpec.buildCallExpr] lambda that, given the
 * named-argument string and the positional-argument string, returns the
 * call-expression string. This decouples the parameter extraction/dispatching
 * logic from how the final Kotlin call is formatted (positional vs named,
 * `this.` prefix, etc.).
 */
private fun emitOptionalDispatchBody(
    spec: WrapperCallableSpec,
    body: CodeBlock.Builder,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
    trailingOptional: Int,
    emitTail: (CodeBlock.Builder, String) -> Unit,
    debugLogging: Boolean = false,
    traceEnabled: Boolean = false,
) {
    val params = spec.params
    val minArgs = params.size - trailingOptional
    val maxArgs = params.size

    // trailingOptional > 0 means maxArgs >= 1, so at least one branch calls getCbInfoWithSize.
    napiImports.add("getCallbackInfoParamsSize")
    napiImports.add("getCbInfoWithSize")

    // When tracing, emitWrapperBody already emitted `return FFIPerfTracer.trace(...) {`, so wrapFFICall
    // must be the lambda's result expression rather than a return of its own.
    val wrapPrefix = if (traceEnabled) "" else "return "
    body.beginControlFlow(
        "${wrapPrefix}wrapFFICall(theEnv, %S)",
        spec.errorContext,
    )

    body.addStatement("val argc = getCallbackInfoParamsSize(theEnv, info)")

    // These checks must come before the `when`. Without them, too few arguments would fall into
    // `else` and read minArgs values, and too many would silently take the maxArgs branch.
    emitArgcBounds(body, spec, minArgs, maxArgs)

    body.beginControlFlow("when")
    // Branches run from maxArgs down so the largest satisfied `argc >= n` matches first. With 2
    // required and 2 optional params: argc >= 4, argc >= 3, else. Ascending order would let argc
    // >= 2 capture every call.
    for (branchArgc in maxArgs downTo minArgs) {
        emitOptionalBranch(body, spec, branchArgc, minArgs, napiImports, typeRegistry, emitTail, debugLogging)
    }
    body.endControlFlow()

    body.endControlFlow()
}

/**
 * Emit argc lower/upper bounds assertions before the `when` dispatch.
 */
private fun emitArgcBounds(
    body: CodeBlock.Builder,
    spec: WrapperCallableSpec,
    minArgs: Int,
    maxArgs: Int,
) {
    // Both bounds share one message, e.g. "expected 1-3 argument(s), got 5".
    val errorMsg = "expected $minArgs-$maxArgs argument(s), got "
    body.beginControlFlow("if (argc < %L)", minArgs)
    body.addStatement("throw IllegalArgumentException(%S + argc)", errorMsg)
    body.endControlFlow()
    body.beginControlFlow("if (argc > %L)", maxArgs)
    body.addStatement("throw IllegalArgumentException(%S + argc)", errorMsg)
    body.endControlFlow()
}

/**
 * Emit a single `argc >= n -> { ... }` (or `else -> { ... }`) branch in the optional-dispatch `when`.
 */
private fun emitOptionalBranch(
    body: CodeBlock.Builder,
    spec: WrapperCallableSpec,
    branchArgc: Int,
    minArgs: Int,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
    emitTail: (CodeBlock.Builder, String) -> Unit,
    debugLogging: Boolean = false,
) {
    // The minArgs branch becomes `else` so the `when` is exhaustive. The bounds checks already
    // throw for argc < minArgs, so `else` only ever sees argc == minArgs.
    val condition = if (branchArgc == minArgs) "else" else "argc >= $branchArgc"
    body.beginControlFlow("$condition ->")

    emitBranchParamExtraction(body, spec.params, branchArgc, napiImports, typeRegistry)

    // Build args list for this branch.
    // When debug logging is enabled, wrap the FFI call with FFIDebugLogger.withDebugLog.
    val namedArgs = CodegenHelpers.buildShimBranchArgs(spec.params, branchArgc)
    // Only the named-argument string is filled here, because omitted optionals must fall back to
    // their declared defaults.
    val rawCallExpr = spec.buildCallExpr(namedArgs, "")
    val callExpr = if (debugLogging) {
        // Only the params actually passed in this branch are logged; omitted optionals have no
        // extracted variable.
        val branchParams = spec.params.subList(0, branchArgc)
        buildWithDebugLogExpr(spec.errorContext, branchParams, spec.returnType, rawCallExpr, spec.isSuspend)
    } else {
        rawCallExpr
    }
    emitTail(body, callExpr)

    body.endControlFlow()
}

// ═══════════════════════════════════════════════════════════════════════════════
// Helpers
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Emit the wrapper body for a callable with zero trailing-optional parameters
 * (i.e., all params required, or no params at all).
 */
private fun emitPlainBody(
    spec: WrapperCallableSpec,
    body: CodeBlock.Builder,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
    emitTail: (CodeBlock.Builder, String) -> Unit,
    debugLogging: Boolean = false,
    traceEnabled: Boolean = false,
) {
    // With no params, the extraction step emits nothing, so the helper is imported only when it
    // will be called.
    if (spec.params.isNotEmpty()) {
        napiImports.add("getCbInfoWithSize")
    }

    // Same rule as the optional path: the trace block supplies the `return` when tracing is on.
    val wrapPrefix = if (traceEnabled) "" else "return "
    body.beginControlFlow(
        "${wrapPrefix}wrapFFICall(theEnv, %S)",
        spec.errorContext,
    )

    emitBranchParamExtraction(body, spec.params, spec.params.size, napiImports, typeRegistry)
    val positionalArgs = CodegenHelpers.buildArgsList(spec.params.size)
    // All params are required here, so positional order is enough and the named string stays
    // empty.
    val rawCallExpr = spec.buildCallExpr("", positionalArgs)
    val callExpr = if (debugLogging) {
        buildWithDebugLogExpr(spec.errorContext, spec.params, spec.returnType, rawCallExpr, spec.isSuspend)
    } else {
        rawCallExpr
    }
    emitTail(body, callExpr)

    body.endControlFlow()
}

/**
 * Emit parameter extraction code for a specific branch in the optional-dispatch `when`.
 *
 * For `argc > 0`: emits `getCbInfoWithSize` for `argc` arguments followed by
 * extraction of the first `argc` parameters. For `argc == 0` nothing is emitted.
 */
private fun emitBranchParamExtraction(
    body: CodeBlock.Builder,
    params: List<ParamInfo>,
    argc: Int,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
) {
    if (argc == 0) {
        // No parameters consumed by this branch — no extraction needed.
    } else {
        // Only the first argc params are fetched and extracted; later optionals are never read in
        // this branch.
        body.addStatement("val args = getCbInfoWithSize(theEnv, info, %L)!!", argc)
        val branchParams = params.subList(0, argc)
        with(CodegenHelpers) { body.addParamExtraction(branchParams, napiImports, typeRegistry) }
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// Debug logging helpers
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Extract the class name and method name from the errorContext string.
 *
 * ErrorContext format: "ClassName.methodName" (e.g., "Counter.increment")
 * or "funcName" (top-level function, e.g., "greet").
 *
 * @return Pair of (className, methodName). For top-level functions,
 *   className is "(top-level)".
 */
private fun splitErrorContext(errorContext: String): Pair<String, String> {
    // "a.b.Counter.increment" gives ("a.b.Counter", "increment") and "greet" gives ("(top-level)",
    // "greet"). An empty string yields ("(top-level)", "").
    val parts = errorContext.split(".")
    val className = if (parts.size >= 2) parts.dropLast(1).joinToString(".") else "(top-level)"
    val methodName = parts.last()
    return className to methodName
}

/**
 * Build the debug-log-wrapped call expression string.
 *
 * Generates an expression like:
 * ```
 * FFIDebugLogger.withDebugLog("ClassName", "methodName", mapOf("paramName(Type)" to ...)) { rawCallExpr }
 * ```
 *
 * The `paramMap` uses constructed keys (paramName + "(" + paramTypeFqn + ")")
 * and `FFIDebugLogger.debugToString(p<index>)` values.
 *
 * For Unit return type, the overload without a return-type name is used.
 *
 * @param errorContext The context string from the spec.
 * @param params The parameter list for building the params map.
 * @param returnType The return type FQN for building the return-type name string.
 * @param rawCallExpr The raw call expression to wrap.
 * @return The full `FFIDebugLogger.withDebugLog(...) { ... }` expression string.
 */
private fun buildWithDebugLogExpr(
    errorContext: String,
    params: List<ParamInfo>,
    returnType: ExportType,
    rawCallExpr: String,
    isSuspend: Boolean = false,
): String {
    val (className, methodName) = splitErrorContext(errorContext)
    val fnName = if (isSuspend) "withDebugLogSuspend" else "withDebugLog"

    // Build the params map: mapOf("paramName(Type)" to FFIDebugLogger.debugToString(p<index>), ...)
    val paramMapExpr = if (params.isEmpty()) {
        "emptyMap()"
    } else {
        buildString {
            append("mapOf(")
            params.forEachIndexed { i, p ->
                if (i > 0) append(", ")
                // A key looks like "count(kotlin.Int)". Values refer to generated variables p0,
                // p1, ... by position.
                append("\"${p.name}(${p.type.fqn})\" to FFIDebugLogger.debugToString(p${i})")
            }
            append(")")
        }
    }

    // Build the withDebugLog call with or without return type
    return if (returnType.fqn == "kotlin.Unit") {
        "FFIDebugLogger.$fnName(\"$className\", \"$methodName\", $paramMapExpr) { $rawCallExpr }"
    } else {
        // Only the simple name is logged, e.g. "kotlin.String" becomes "String".
        val retTypeName = returnType.fqn.substringAfterLast('.')
        "FFIDebugLogger.$fnName(\"$className\", \"$methodName\", $paramMapExpr, \"$retTypeName\") { $rawCallExpr }"
    }
}
