/*
 * Emits the Kotlin source for one proxy method override that forwards the call through
 * ArkProxyInvokerContext to the ArkTS object in this.ref. generateFunction builds the body in
 * layers: first the invoke call with its return converter and cast, then optional debug logging
 * around it, then optional tracing around that. The KNapiEnvironment flags are read while
 * generating, so they decide what source is emitted rather than what happens at run time.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiConverterRepository
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.buildArgsLambda
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.toKtFunction
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isSuspend

/**
 * Generates the override of one interface method in the proxy, forwarding the call to the ArkTS
 * object in `this.ref` by its export name.
 */
internal class InterfaceProxyMethodCodeGen(
    val clazz: KSClassDeclaration,
    val func: KSFunctionDeclaration
): IKNapiCodeGenerator {
    override fun generate(): String {
        val prefixFun = if (func.isSuspend()) {
            "override suspend fun"
        } else {
            "override fun"
        }

        return """
        |   $prefixFun ${func.toKtFunction()} {
        |       ${generateFunction().trimEnd()}
        |   }
        """
    }

    private fun generateFunction(): String {
        // The method's type parameter names are passed to asKtType here, and this string is used
        // in the final cast of the call's result.
        val ktReturnType = func.returnType?.asKtType(func.typeParameters.map { it.simpleName.asString() })
        val invokeFunName = if (func.isSuspend()) {
            "invokeSuspend"
        } else {
            "invoke"
        }

        val methodName = func.exportName()
        val argsLambda = func.buildArgsLambda()

        // Generic methods build their converter at run time with typeOf over the erased return
        // type, while other methods take a converter expression from KNapiConverterRepository; a
        // missing return type counts as kotlin.Unit for the converter.
        val returnInvokeFun =
            "ArkProxyInvokerContext.$invokeFunName(this.ref, \"$methodName\", $argsLambda, ${if (func.typeParameters.isNotEmpty()) {
                val erasedReturnType = func.returnType?.asKtType() ?: "kotlin.Unit"
                "createJS2KTConverter(typeOf<$erasedReturnType>())"
            } else {
                val repoType = func.returnType?.asKtType() ?: "kotlin.Unit"
                KNapiConverterRepository.returnConverterExpr(repoType)
            }}) as $ktReturnType"

        // Unit methods emit the call as a bare statement, and every other return type gets a
        // return prefix below.
        val isUnit = ktReturnType == "kotlin.Unit"

        // Wrap with debug logging if enabled
        val debugWrappedInvoke = if (KNapiEnvironment.debugLogging) {
            // For an interface Foo the logged class label is FooProxy, and only non-Unit calls
            // also pass the return type string to the logger.
            val clazzName = clazz.simpleName.asString() + "Proxy"
            val argsMap = buildInterfaceDebugParamsMap()
            val loggerFun = if (func.isSuspend()) "withDebugLogSuspend" else "withDebugLog"
            if (isUnit) {
                "FFIDebugLogger.$loggerFun(\"$clazzName\", \"$methodName\", $argsMap) { $returnInvokeFun }"
            } else {
                "FFIDebugLogger.$loggerFun(\"$clazzName\", \"$methodName\", $argsMap, \"$ktReturnType\") { $returnInvokeFun }"
            }
        } else {
            returnInvokeFun
        }

        // Wrap with trace if trace logging is enabled
        return if (KNapiEnvironment.traceLogging) {
            // Tracing wraps the already logged call, so the traced block also covers the logging;
            // method bar of Foo is labelled FooProxy.bar.
            val traceName = "${clazz.simpleName.asString()}Proxy.${func.simpleName.asString()}"
            if (isUnit) {
                "FFIPerfTracer.trace(\"$traceName\") { $debugWrappedInvoke }"
            } else {
                "return FFIPerfTracer.trace(\"$traceName\") { $debugWrappedInvoke }"
            }
        } else {
            if (isUnit) {
                debugWrappedInvoke
            } else {
                "return $debugWrappedInvoke"
            }
        }
    }

    /**
     * Renders a map literal keyed by parameter name and type, such as "x(<type>)" to
     * FFIDebugLogger.debugToString(x), or emptyMap() when there are no parameters; an unnamed
     * parameter falls back to arg.
     */
    private fun buildInterfaceDebugParamsMap(): String {
        val params = func.parameters
        if (params.isEmpty()) return "emptyMap()"
        val entries = params.joinToString(", ") { p ->
            val typeName = p.type.asKtType()
            val paramName = p.name?.asString() ?: "arg"
            "\"${paramName}(${typeName})\" to FFIDebugLogger.debugToString(${paramName})"
        }
        return "mapOf($entries)"
    }
}
