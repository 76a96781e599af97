/*
 * Generates the NAPI callback functions that expose one top-level Kotlin property to JS. The
 * getter converts the property's current value, and the setter, emitted only when a setter wrapper
 * name is present, reads one argument, converts it and assigns it to the property. Both builders
 * add to one shared napiImports set, so the returned content lists every helper either body used.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec

/**
 * Builds the getter/setter [com.squareup.kotlinpoet.FunSpec]s for a top-level exported property.
 *
 * Generated code reads/writes `<propPkg>.<kotlinName>` directly (or just `<kotlinName>` when the
 * package is empty), wrapped in `wrapFFICall` via [addEnvPreamble]/[buildNapiCallback].
 */
internal fun buildTopLevelPropertyContent(
    info: TopLevelPropertyExportInfo,
    context: CodegenContext = CodegenContext.isolated(),
): GeneratedContent {
    // The conversion helpers fill this set while the bodies are built, so the import checks below
    // must run after both builders.
    val napiImports = mutableSetOf<String>()
    val cinteropImports = mutableSetOf<String>()
    val funcs = mutableListOf<FunSpec>()
    funcs += buildGetter(info, napiImports, context.typeRegistry)
    if (info.setterWrapperName != null) {
        funcs += buildSetter(info, napiImports, context.typeRegistry)
    }
    // Only the setter adds getCbInfoWithSize, so a read-only property gets no cinterop `get`
    // import.
    if ("getCbInfoWithSize" in napiImports) {
        cinteropImports += "get"
    }
    val otherImports = mutableSetOf<Pair<String, String>>(
        "org.lorvenor.kotlin.akinterop" to "wrapFFICall"
    )
    // Each fqn from arkProxyFqns becomes one extra import, on top of ArkObject.
    if (info.hasArkProxyUsage()) {
        otherImports += "org.lorvenor.kotlin.akinterop.types" to "ArkObject"
        for (proxyFqn in info.arkProxyFqns()) {
            otherImports += arkProxyFqnToImport(proxyFqn)
        }
    }
    return GeneratedContent(
        functions = funcs,
        napiImports = napiImports,
        cinteropImports = cinteropImports,
        otherImports = otherImports
    )
}

/**
 * For example, propPkg "a.b" and kotlinName "x" give "a.b.x", while an empty package gives just
 * "x".
 */
private fun TopLevelPropertyExportInfo.qualifiedReference(): String =
    if (propPkg.isEmpty()) kotlinName else "$propPkg.$kotlinName"

private fun buildGetter(
    info: TopLevelPropertyExportInfo,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver
): FunSpec {
    val qualified = info.qualifiedReference()
    val body = CodeBlock.builder().apply {
        addEnvPreamble()
        // The last expression in the wrapFFICall block, which is the converted value, becomes the
        // getter's result.
        beginControlFlow("return wrapFFICall(theEnv, %S)", info.jsName)
        addStatement("%L", NapiConversionExpressions.toNapi(info.type, "theEnv", qualified, napiImports, typeRegistry))
        endControlFlow()
    }.build()
    return buildNapiCallback(info.getterWrapperName, body)
}

private fun buildSetter(
    info: TopLevelPropertyExportInfo,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver
): FunSpec {
    // Throws IllegalArgumentException naming the jsName; buildTopLevelPropertyContent calls this
    // only when the name is non-null.
    val setterName = requireNotNull(info.setterWrapperName) {
        "${info.jsName}: writable property is missing a setter wrapper name"
    }
    // Pull the single incoming JS arg via getCbInfoWithSize(env, info, 1) into p0, convert it,
    // assign to the property, and return undefined.
    napiImports += "getCbInfoWithSize"
    napiImports += "getArkUndefined"

    // A one-element list makes the property type drive the conversion of argument index 0.
    val paramInfo = ParamInfo(
        name = info.jsName,
        type = info.type
    )
    val body = CodeBlock.builder().apply {
        addEnvPreamble()
        beginControlFlow("return wrapFFICall(theEnv, %S)", info.jsName)
        // In the generated code, `!!` throws if getCbInfoWithSize returns null.
        addStatement("val args = getCbInfoWithSize(theEnv, info, 1)!!")
        with(CodegenHelpers) { addParamExtraction(listOf(paramInfo), napiImports, typeRegistry) }
        addStatement("%L = p0", info.qualifiedReference())
        // As the last expression, this makes the setter return JS undefined.
        addStatement("getArkUndefined(theEnv)")
        endControlFlow()
    }.build()
    return buildNapiCallback(setterName, body)
}
