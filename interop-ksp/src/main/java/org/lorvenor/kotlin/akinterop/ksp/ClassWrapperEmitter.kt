/*
 * Generates the Kotlin/Native N-API glue for one exported class: a constructor callback, wrappers
 * for instance and static methods and properties, and two conversion extensions between the Kotlin
 * type and its ArkTS value. The constructor callback and toArkInstance work together through
 * FFIConstructorRegistry's pending slot. toArkInstance stores the Kotlin object and calls
 * newArkInstance, so the registered JS constructor runs. The callback then wraps that stored
 * object instead of calling the Kotlin constructor. Every helper adds names to the shared
 * napiImports set while it builds, so the import decisions at the end must run after all builders.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec

internal fun buildClassContent(
    info: ClassExportInfo,
    context: CodegenContext = CodegenContext.isolated(),
): GeneratedContent {
    val className = info.className
    val classPkg = info.classPkg
    val classType = ClassName(classPkg, className)
    // Each wrapped instance is held through a StableRef, and its pointer is attached to the JS
    // object together with stableRefFinalizer.
    val stableRefType = ClassCodegenHelper.STABLE_REF

    val napiImports = ClassCodegenHelper.baseNapiImports()

    // Constructor callback: if toArkInstance left a pending Kotlin instance,
    // wrap that one; otherwise build a new instance from the JS arguments.
    val ctorBody = CodeBlock.builder()
    ctorBody.addEnvPreamble()
    // When a pending instance exists, the callback returns before any argument decoding. A `new`
    // triggered by toArkInstance therefore never constructs a second Kotlin object.
    ctorBody
        .addStatement("val thisArg = getCbInfoThis(env, info) ?: return null")
        .beginControlFlow("FFIConstructorRegistry.consumePending()?.let")
        .addStatement("val stableRef = %T.create(it as %T)", stableRefType, classType)
        .addStatement("wrapObject(theEnv, thisArg, stableRef.asCPointer(), stableRefFinalizer)")
        .addStatement("return thisArg")
        .endControlFlow()

    // The generated argument decoding and constructor call are appended after the pending branch.
    // The return type is Unit because the callback returns thisArg rather than a converted result.
    emitWrapperBody(
        WrapperCallableSpec(
            errorContext = "$className.constructor",
            params = info.constructorParams,
            returnType = ExportType("kotlin.Unit"),
            buildCallExpr = { named, positional ->
                val args = named.ifEmpty { positional }
                "$className($args)"
            },
            emitReturnTail = { b, callExpr, _ ->
                b.addStatement("val instance = %L", callExpr)
                b.addStatement("val stableRef = %T.create(instance)", stableRefType)
                b.addStatement("wrapObject(theEnv, thisArg, stableRef.asCPointer(), stableRefFinalizer)")
                b.addStatement("thisArg")
            },
        ),
        ctorBody,
        napiImports,
        context.typeRegistry,
    )

    // Wraps the finished body as the native callback registered under constructorWrapperName.
    val constructorFunc = buildNapiCallback(info.constructorWrapperName, ctorBody.build())
    val methodFuncs = ClassCodegenHelper.buildMethodWrapperFuncs(
        className, info.methods, classType, napiImports, context.typeRegistry,
        context.debugLogging,
        context.traceLogging,
    )

    // Instance targets act on an unwrapped receiver, unlike the Direct target used for static
    // properties below.
    val instanceTarget = ClassCodegenHelper.PropertyTarget.Instance(className, classType)
    val propFuncs = buildList {
        for (prop in info.properties) {
            add(
                ClassCodegenHelper.buildPropertyGetter(
                    prop, instanceTarget, napiImports, context.typeRegistry,
                )
            )
            // A getter is always emitted, but a setter only when the property is mutable and has a
            // setter wrapper name.
            if (!prop.isReadOnly && prop.setterWrapperName != null) {
                add(
                    ClassCodegenHelper.buildPropertySetter(
                        prop, instanceTarget, napiImports, context.typeRegistry,
                    )
                )
            }
        }
    }

    // Added here because only toArkBody uses newArkInstance.
    napiImports.add("newArkInstance")
    // setPending / consumePending bracket the newArkInstance call so the
    // constructor callback picks up this instance; `finally` clears it on
    // exception.
    val toArkBody = CodeBlock.builder()
        .addStatement("FFIConstructorRegistry.setPending(this)")
        .beginControlFlow("try")
        .addStatement(
            "val ctor = FFIConstructorRegistry.getConstructorForFqn(this::class.qualifiedName, %S, env) ?: throw IllegalStateException(%S)",
            info.jsClassName,
            "${info.jsClassName}: constructor was not registered before toArkInstance",
        )
        .addStatement("return newArkInstance(env, ctor)")
        .nextControlFlow("finally")
        .addStatement("FFIConstructorRegistry.consumePending()")
        .endControlFlow()
    // Looks up the constructor by the runtime class's qualified name plus jsClassName, and throws
    // IllegalStateException if none was registered.
    val toArkFunc = FunSpec.builder("toArkInstance")
        .receiver(classType)
        .addParameter("env", ClassCodegenHelper.NAPI_ENV)
        .returns(ClassCodegenHelper.NAPI_VALUE)
        .addCode(toArkBody.build())
        .build()

    // The reverse conversion: it recovers the Kotlin object stored by wrapObject from a JS value.
    val toKBody = CodeBlock.builder().addStatement("return unwrapInstance<%T>(env, this)!!", classType)
    val toKFunc = FunSpec.builder(GeneratedNames.classFromNapiFunction(className))
        .receiver(ClassCodegenHelper.NAPI_VALUE)
        .addParameter("env", ClassCodegenHelper.NAPI_ENV)
        .returns(classType)
        .addCode(toKBody.build())
        .build()

    val staticMethodFuncs = info.staticMethods.map { func ->
        ClassCodegenHelper.buildStaticMethodWrapperFunc(
            className = className,
            method = func,
            classType = classType,
            napiImports = napiImports,
            typeRegistry = context.typeRegistry,
            debugLogging = context.debugLogging,
            traceLogging = context.traceLogging,
        )
    }

    val staticTarget = ClassCodegenHelper.PropertyTarget.Direct(className, classType)
    val staticPropFuncs = buildList {
        for (prop in info.staticProperties) {
            add(
                ClassCodegenHelper.buildPropertyGetter(
                    prop, staticTarget, napiImports, context.typeRegistry,
                )
            )
            if (!prop.isReadOnly && prop.setterWrapperName != null) {
                add(
                    ClassCodegenHelper.buildPropertySetter(
                        prop, staticTarget, napiImports, context.typeRegistry,
                    )
                )
            }
        }
    }

    // This list order is the order in which functions are emitted, with the constructor first and
    // the conversion functions last.
    val allFunctions = buildList {
        add(constructorFunc)
        addAll(methodFuncs)
        addAll(propFuncs)
        addAll(staticMethodFuncs)
        addAll(staticPropFuncs)
        add(toArkFunc)
        add(toKFunc)
    }

    // Holds package-to-name pairs in a set, so a proxy type referenced several times is imported
    // once.
    val otherImports = mutableSetOf<Pair<String, String>>().apply {
        add("org.lorvenor.kotlin.akinterop" to "FFIConstructorRegistry")
        add("org.lorvenor.kotlin.akinterop" to "wrapFFICall")
        if (info.hasArkProxyUsage()) {
            add("org.lorvenor.kotlin.akinterop.types" to "ArkObject")
            info.arkProxyFqns().forEach { fqn ->
                add(arkProxyFqnToImport(fqn))
            }
        }
        if (context.debugLogging) {
            add("org.lorvenor.kotlin.akinterop.debug" to "FFIDebugLogger")
        }
        if (context.traceLogging) {
            add("org.lorvenor.kotlin.akinterop.debug" to "FFIPerfTracer")
        }
        // Import free() when getCbInfoWithSize is used
        if (napiImports.contains("getCbInfoWithSize")) {
            add("platform.posix" to "free")
        }
    }

    // These names are passed as cinterop imports for the generated file.
    val optInMembers = setOf("staticCFunction", "asStableRef", "get")
    return GeneratedContent(
        functions = allFunctions,
        napiImports = napiImports,
        cinteropImports = optInMembers,
        otherImports = otherImports,
        needsExperimentalNativeApi = true,
    )
}

/**
 * Puts the content into a single file whose name comes from the class info.
 */
internal fun buildClassFileSpec(
    info: ClassExportInfo,
    context: CodegenContext = CodegenContext.isolated(),
): FileSpec {
    val content = buildClassContent(info, context)
    val name = GeneratedNames.classFileSpec(info)
    return buildAggregatedFileSpec(name, content)
}
