package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.CodeBlock

/**
 * Shared code-generation helpers.
 */
internal object CodegenHelpers {

    /**
     * Adds `val aI = args[I]!!` and `val pI = FromNapi(...)` parameter-extraction
     * statements for each [ParamInfo] in [params].
     * `napiImports` is updated with every conversion import used.
     */
    fun CodeBlock.Builder.addParamExtraction(
        params: List<ParamInfo>,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
    ) {
        // Index i sets both the args slot and the generated names a<i>/p<i>. buildArgsList and
        // buildShimBranchArgs assume the same p<i> naming, so for three params they refer to p0,
        // p1 and p2.
        params.forEachIndexed { i, param ->
            addStatement("val a%L = args[%L]!!", i, i)
            // The conversion reads a<i> through theEnv, so the code this is emitted into must
            // already have theEnv in scope.
            val fromExpr = NapiConversionExpressions.fromNapi(param.type, "theEnv", "a$i", napiImports, typeRegistry)
            addStatement("val p%L = %L", i, fromExpr)
        }
    }

    /**
     * Adds the synchronous-return code:
     * - `Unit` → execute [callExpression] then `getArkUndefined(theEnv)`.
     * - Other types → the `toNapi` conversion of [callExpression].
     * `napiImports` is updated with every conversion import used.
     */
    fun CodeBlock.Builder.addSyncReturn(
        callExpression: String,
        returnType: ExportType,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
    ) {
        if (returnType.fqn == "kotlin.Unit") {
            // Unit has no value to convert, so the call runs as its own statement before undefined
            // is produced as the result.
            addStatement(callExpression)
            napiImports.add("getArkUndefined")
            addStatement("getArkUndefined(theEnv)")
        } else {
            addStatement("%L", NapiConversionExpressions.toNapi(returnType, "theEnv", callExpression, napiImports, typeRegistry))
        }
    }

    /**
     * Adds a `suspendToPromise(...)` call that wraps [callExpression] and converts its result
     * with the `toNapi` conversion of [returnType].
     *
     * @param errorContext String passed as the context argument to `suspendToPromise`
     *                     for contextual error messages.
     */
    fun CodeBlock.Builder.addSuspendReturn(
        callExpression: String,
        returnType: ExportType,
        napiImports: MutableSet<String>,
        errorContext: String,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
    ) {
        napiImports.add("suspendToPromise")
        // The conversion is built against the lambda parameters e and r that suspendToPromise
        // supplies, not against theEnv or the call result directly.
        val toExpr = NapiConversionExpressions.toNapi(returnType, "e", "r", napiImports, typeRegistry)
        addStatement(
            "suspendToPromise(theEnv, %S, { e, r -> %L }) { %L }",
            errorContext, toExpr, callExpression,
        )
    }

    /** Builds `"p0, p1, p2"` for the given parameter count. */
    fun buildArgsList(paramCount: Int): String =
        (0 until paramCount).joinToString(", ") { "p$it" }

    /**
     * Returns how many trailing parameters are optional (have a default value or nullable type).
     */
    fun trailingOptionalCount(params: List<ParamInfo>): Int =
        params.takeLastWhile { it.hasDefault || it.type.nullable }.size

    /**
     * Builds the comma-separated `name = p<i>` (or `name = null`) argument string used in arity-bucketed
     * dispatcher branch bodies. Missing parameters with a default value are omitted.
     *
     * @param branchArgc Number of positional [args] values present in the current arity branch.
     */
    fun buildShimBranchArgs(params: List<ParamInfo>, branchArgc: Int): String =
        buildList {
            // For params (a, b with default, c: Int?) and branchArgc 1 this gives "a = p0, c =
            // null". b is left out so its default applies.
            params.forEachIndexed { i, p ->
                if (i < branchArgc) {
                    add("${p.name} = p$i")
                } else if (!p.hasDefault) {
                    // A missing parameter that has neither a default nor a nullable type fails
                    // code generation with IllegalStateException.
                    check(p.type.nullable) {
                        "non-optional param at trailing position: ${p.name}"
                    }
                    add("${p.name} = null")
                }
            }
        }.joinToString(", ")
}
