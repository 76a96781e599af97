/*
 * Generates the NAPI callback functions for an exported object and collects the imports they need
 * into a GeneratedContent. Each method gets a wrapper whose body calls the object's method
 * directly by name. Each property gets a getter, and a setter when it is writable, through
 * ClassCodegenHelper. The body builders fill napiImports as a side effect, so the import sets are
 * derived only after all functions are built.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec

/**
 * Emits NAPI wrapper functions for object methods and properties.
 */
internal fun buildObjectContent(
    info: ObjectExportInfo,
    context: CodegenContext = CodegenContext.isolated()
): GeneratedContent {
    val objectName = info.objectName
    val objectPkg = info.objectPkg
    val objectType = ClassName(objectPkg, objectName)
    val napiImports = mutableSetOf<String>()

    val methodFuncs = info.methods.map { method ->
        val bodyBuilder = CodeBlock.builder()
        bodyBuilder.addEnvPreamble()
        // The call lambda prefers the named-argument string and falls back to positional arguments
        // only when the named string is empty, for example 'Counter.add(x = a)' versus
        // 'Counter.add(a)'.
        emitWrapperBody(WrapperCallableSpec(
            "$objectName.${method.jsName}",
            method.parameters,
            method.returnType,
            { named, positional ->
                val args = named.ifEmpty { positional }
                "$objectName.${method.kotlinName}($args)"
            },
            isSuspend = method.isSuspend
        ), bodyBuilder, napiImports, context.typeRegistry, context.debugLogging, context.traceLogging)

        buildNapiCallback(method.wrapperFunctionName, bodyBuilder.build())
    }

    val objectTarget = ClassCodegenHelper.PropertyTarget.Direct(objectName, objectType)
    val propFuncs = mutableListOf<FunSpec>()
    for (prop in info.properties) {
        propFuncs.add(ClassCodegenHelper.buildPropertyGetter(prop, objectTarget, napiImports, context.typeRegistry))
        // A setter is emitted only when the property is writable and a setter wrapper name was
        // assigned; if either is missing, only the getter exists.
        if (!prop.isReadOnly && prop.setterWrapperName != null)
            propFuncs.add(ClassCodegenHelper.buildPropertySetter(prop, objectTarget, napiImports, context.typeRegistry))
    }

    val otherImports = mutableSetOf<Pair<String, String>>(objectPkg to objectName, "org.lorvenor.kotlin.akinterop" to "wrapFFICall")
    // ArkObject and each proxy class are imported only when some member uses an Ark proxy type,
    // which matches the simple-name references in the conversion expressions.
    if (info.hasArkProxyUsage()) {
        otherImports.add("org.lorvenor.kotlin.akinterop.types" to "ArkObject")
        for (fqn in info.arkProxyFqns()) {
            otherImports.add(arkProxyFqnToImport(fqn))
        }
    }
    if (context.debugLogging) {
        otherImports.add("org.lorvenor.kotlin.akinterop.debug" to "FFIDebugLogger")
    }
    if (context.traceLogging) {
        otherImports.add("org.lorvenor.kotlin.akinterop.debug" to "FFIPerfTracer")
    }

    val cinteropImports = mutableSetOf<String>()
    // This check must run after all the bodies are built, because getCbInfoWithSize only enters
    // napiImports while they are generated; using it also brings in the cinterop get and posix
    // free.
    if ("getCbInfoWithSize" in napiImports) {
        cinteropImports.add("get")
        otherImports.add("platform.posix" to "free")
    }

    return GeneratedContent(
        functions = methodFuncs + propFuncs,
        napiImports = napiImports,
        cinteropImports = cinteropImports,
        otherImports = otherImports
    )
}

internal fun buildObjectFileSpec(
    info: ObjectExportInfo,
    context: CodegenContext = CodegenContext.isolated()
): FileSpec {
    // The content is built first so that the aggregated file receives the final import sets.
    val content = buildObjectContent(info, context)
    return buildAggregatedFileSpec(GeneratedNames.objectFileSpec(info), content)
}
