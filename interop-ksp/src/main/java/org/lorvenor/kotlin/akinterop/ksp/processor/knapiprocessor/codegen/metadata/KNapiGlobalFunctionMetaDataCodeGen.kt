/*
 * Generates, for one top-level Kotlin function, a statement that registers a `KSPMethod` under the
 * function's export name with `KSPGlobalFunctionRegister`. The method wraps an anonymous invokable
 * whose `invoke` forwards the vararg params to the real function and which reports the parameter
 * and return `KType`s. Suspend functions get a `KNapiSuspendInvokable` with a suspend `invoke`,
 * and others get a `KNapiInvokable`. `buildCallBody` builds the forwarded call and wraps it in
 * debug logging or perf tracing depending on the `KNapiEnvironment` flags read at generation time.
 * The top-level helpers format the debug-log arguments.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSTypeReference
import com.google.devtools.ksp.symbol.KSValueParameter
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.toKtFunctionCallableName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isSuspend

class KNapiGlobalFunctionMetaDataCodeGen(
    private val func: KSFunctionDeclaration
) : IKNapiCodeGenerator, IKNapiFunctionNData {
    override fun generate(): String {
        // The same ordered type list feeds both the call arguments and the `params` array, so the
        // argument positions and the reported types line up.
        val parameters = func.parameters.map { it.type }
        val callBody = buildCallBody(parameters)

        return if (func.isSuspend()) {
            // Both branches register the function under its export name, as the d.ts declares it.
            val name = func.exportName()
            """
            KSPGlobalFunctionRegister.addMethod(
                KSPMethod("$name", KSPFunctionType.Global, object : KNapiSuspendInvokable {
                    override suspend fun invoke(vararg params: Any?): Any? {
                        return $callBody
                    }

                    override val params: Array<KType>
                        get() = arrayOf(${getFunctionNParamsKType(parameters)})

                    override val returnType: KType = typeOf<${func.returnType?.asKtType()}>()
                })
            )
            """
        } else {
            val name = func.exportName()
            """
            KSPGlobalFunctionRegister.addMethod(
                KSPMethod("$name", KSPFunctionType.Global, object : KNapiInvokable {
                    override fun invoke(vararg params: Any?): Any? {
                        return $callBody
                    }

                    override val params: Array<KType>
                        get() = arrayOf(${getFunctionNParamsKType(parameters)})

                    override val returnType: KType = typeOf<${func.returnType?.asKtType()}>()
                })
            )
            """
        }
    }

    /**
     * Builds the call expression in layers: the raw call is wrapped first in the debug logger and
     * then in the tracer, so tracing sits outermost. For example, with both flags on and a
     * non-suspend `foo` that returns an Int, the result is `FFIPerfTracer.trace("(top-level).foo")
     * { FFIDebugLogger.withDebugLog("(top-level)", "foo", mapOf(...), "Int") { foo(...) } }`.
     */
    private fun buildCallBody(typeParams: List<KSTypeReference>): String {
        val rawCall = "${func.toKtFunctionCallableName()}(${getFunctionNParamsWithType(typeParams)})"
        val isSuspend = func.isSuspend()
        var result = rawCall

        if (KNapiEnvironment.debugLogging) {
            val paramsMap = buildDebugParamsMap(func.parameters, 0)
            val retType = func.returnType?.asKtType()
            val fnName = if (isSuspend) "withDebugLogSuspend" else "withDebugLog"
            // Unit-returning functions pass no return type name to the logger. All others pass the
            // short type name produced by `simpleTypeName`.
            result = if (retType == "kotlin.Unit") {
                "FFIDebugLogger.$fnName(\"(top-level)\", \"${func.exportName()}\", $paramsMap) { $result }"
            } else {
                "FFIDebugLogger.$fnName(\"(top-level)\", \"${func.exportName()}\", $paramsMap, \"${simpleTypeName(retType!!)}\") { $result }"
            }
        }

        // Only non-suspend calls are wrapped in the tracer. Suspend calls get at most the debug
        // wrapper.
        if (KNapiEnvironment.traceLogging && !isSuspend) {
            result = "FFIPerfTracer.trace(\"(top-level).${func.exportName()}\") { $result }"
        }

        return result
    }
}

// Matches a package-qualified type name and captures its last segment.
private val SIMPLE_NAME_RE = Regex("[\\w.]+\\.(\\w+)")

/**
 * `offset` shifts each index into the generated `invoke`'s vararg `params`, so it is the number of
 * leading slots to skip before this function's own arguments. For example, `(x: Int, y: String)`
 * with offset 1 yields `mapOf("x(kotlin.Int)" to FFIDebugLogger.debugToString(params[1]),
 * "y(kotlin.String)" to FFIDebugLogger.debugToString(params[2]))`.
 */
fun buildDebugParamsMap(params: List<KSValueParameter>, offset: Int): String {
    // A parameterless function emits `emptyMap()` rather than an empty `mapOf()` call.
    if (params.isEmpty()) return "emptyMap()"
    val entries = params.mapIndexed { i, p ->
        val name = p.name?.asString() ?: "arg"
        val type = p.type.asKtType()
        "\"$name($type)\" to FFIDebugLogger.debugToString(params[${i + offset}])"
    }
    return "mapOf(${entries.joinToString(", ")})"
}

/**
 * Replaces every qualified name in the string with its last segment, including names nested in
 * generics, so `kotlin.collections.List<kotlin.String>` becomes `List<String>`. Names without a
 * dot are left unchanged.
 */
fun simpleTypeName(typeStr: String): String = typeStr.replace(SIMPLE_NAME_RE, "$1")
