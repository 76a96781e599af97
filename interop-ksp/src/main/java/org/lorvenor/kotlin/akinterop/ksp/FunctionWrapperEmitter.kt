/*
 * Generates the native callback wrapper for an exported top-level function, together with the
 * imports it needs. The body starts with the environment preamble and then the shared wrapper
 * body. That body calls the function by the wrapper name with its prefix stripped, and it also
 * fills the napi import set. The function's package, wrapFFICall, proxy types and optional logging
 * helpers are gathered as other imports. buildFunctionFileSpec puts that content into a file named
 * from the export info.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec

internal fun buildFunctionContent(
    info: FunctionExportInfo,
    funcPkg: String,
    context: CodegenContext = CodegenContext.isolated(),
): GeneratedContent {
    // The stripped name is used for the call expression, the error context and the import from
    // funcPkg.
    val fnName = info.wrapperFunctionName.removePrefix(WRAPPER_PREFIX)

    val napiImports = mutableSetOf<String>()
    val cinterop = mutableSetOf<String>()
    // The cinterop "get" import is needed only when there are arguments to read.
    if (info.parameters.isNotEmpty()) cinterop.add("get")

    val body = CodeBlock.builder()
    body.addEnvPreamble()
    emitWrapperBody(
        WrapperCallableSpec(
            errorContext = fnName,
            params = info.parameters,
            returnType = info.returnType,
            buildCallExpr = { named, positional ->
                if (named.isNotEmpty()) "$fnName($named)" else "$fnName($positional)"
            },
            isSuspend = info.isSuspend,
        ),
        body,
        napiImports,
        context.typeRegistry,
        context.debugLogging,
        context.traceLogging,
    )

    val otherImports = mutableSetOf(
        Pair(funcPkg, fnName),
        Pair("org.lorvenor.kotlin.akinterop", "wrapFFICall"),
    )
    // ArkObject is imported only when proxy types occur, and each proxy FQN adds its own import.
    if (info.hasArkProxyUsage()) {
        otherImports.add(Pair("org.lorvenor.kotlin.akinterop.types", "ArkObject"))
        info.arkProxyFqns().forEach { fqn -> otherImports.add(arkProxyFqnToImport(fqn)) }
    }

    val topLevelFunction = buildNapiCallback(info.wrapperFunctionName, body.build())

    // Regular imports plus the logging helpers the generated body refers to
    val allImports = buildSet {
        addAll(otherImports)
        if (context.debugLogging) {
            add(Pair("org.lorvenor.kotlin.akinterop.debug", "FFIDebugLogger"))
        }
        if (context.traceLogging) {
            add(Pair("org.lorvenor.kotlin.akinterop.debug", "FFIPerfTracer"))
        }
    }

    return GeneratedContent(
        functions = listOf(topLevelFunction),
        napiImports = napiImports,
        cinteropImports = cinterop,
        otherImports = allImports,
    )
}

internal fun buildFunctionFileSpec(
    info: FunctionExportInfo,
    funcPkg: String,
    context: CodegenContext = CodegenContext.isolated(),
): FileSpec {
    val content = buildFunctionContent(info, funcPkg, context)
    return buildAggregatedFileSpec(
        GeneratedNames.functionFileSpec(info),
        content,
    )
}
