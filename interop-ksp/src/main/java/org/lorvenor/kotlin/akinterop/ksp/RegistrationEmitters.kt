/*
 * Generates Kotlin source, via KotlinPoet, for the registration code that exports functions,
 * top-level properties, classes and objects to the `exports` value. `buildPerFileRegistration`
 * emits these in a fixed order (functions, properties, sorted classes, objects) into one function
 * and collects the import names its body needs into a `GeneratedContent`.
 * `buildRegistrationFileSpec` builds the `FFIRegister` file: `ffiRegisterAll` either calls the
 * per-file functions by name or inlines the same emit sequence, then wires up inheritance, and
 * `registerKNExports` only delegates to it. `writeRegistrationFile` builds that spec and writes it
 * through KSP.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.symbol.KSFile
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.ksp.writeTo
import org.lorvenor.kotlin.akinterop.ksp.ClassCodegenHelper.EXPERIMENTAL_FOREIGN_API
import org.lorvenor.kotlin.akinterop.ksp.ClassCodegenHelper.NAPI_ENV
import org.lorvenor.kotlin.akinterop.ksp.ClassCodegenHelper.NAPI_VALUE
import org.lorvenor.kotlin.akinterop.ksp.ClassCodegenHelper.OPT_IN
import org.lorvenor.kotlin.akinterop.ksp.GeneratedNames.safeIdentifier

/**
 * 构建纯注册代码的 GeneratedContent。
 *
 * 生成的 ffiRegisterXXX 函数仅包含注册代码，不含类声明。
 *
 * @param registerFuncName 注册函数名称
 * @param functions 函数列表
 * @param classes 类列表
 * @param objects 对象列表
 * @return GeneratedContent（仅包含 functions + napiImports + cinteropImports + otherImports）
 */
internal fun buildPerFileRegistration(
    registerFuncName: String,
    functions: List<FunctionExportInfo>,
    classes: List<ClassExportInfo>,
    objects: List<ObjectExportInfo> = emptyList(),
    topLevelProperties: List<TopLevelPropertyExportInfo> = emptyList()
): GeneratedContent {
    val napiImports = mutableSetOf<String>()
    // `staticCFunction` is seeded into the set, so it is imported even when every list is empty.
    val cinteropImports = mutableSetOf("staticCFunction")
    val otherImports = mutableSetOf<Pair<String, String>>()
    var needsExperimentalNativeApi = false

    val body = CodeBlock.builder()
    // This import is needed for both functions and objects, but not when only classes or
    // properties are present.
    if (functions.isNotEmpty() || objects.isNotEmpty()) {
        otherImports.add("org.lorvenor.kotlin.akinterop" to "defineFunctionToExport")
    }

    if (functions.isNotEmpty()) {
        RegistrationItems.emitFunctionRegistration(body, functions)
    }
    if (topLevelProperties.isNotEmpty()) {
        napiImports.add("definePropertyOnObject")
        RegistrationItems.emitTopLevelPropertyRegistration(body, topLevelProperties)
    }
    // Classes are registered in the order this sort returns, and that order is reused for every
    // import decision below.
    val sortedClasses = RegistrationItems.topologicalSortClasses(classes)
    if (sortedClasses.isNotEmpty()) {
        napiImports.add("defineClassToExport")
        napiImports.add("FFIPropertyDescriptor")
        otherImports.add("org.lorvenor.kotlin.akinterop" to "FFIConstructorRegistry")
        // The experimental-native flag is raised only when at least one class is exported.
        needsExperimentalNativeApi = true
    }
    for (classInfo in sortedClasses) {
        RegistrationItems.addClassRegistration(body, classInfo)
    }

    if (objects.isNotEmpty()) {
        napiImports.add("createArkObject")
        napiImports.add("setNamedProperty")
        napiImports.add("definePropertyOnObject")
    }
    // This is called even for an empty list, while its imports are added only when objects exist.
    RegistrationItems.emitObjectRegistration(body, objects)

    val registerFunc = FunSpec.builder(registerFuncName)
        .addParameter("env", NAPI_ENV)
        .addParameter("exports", NAPI_VALUE)
        .addCode(body.build())
        .build()

    // The content always holds exactly one function, named `registerFuncName`, taking `env` and
    // `exports`.
    return GeneratedContent(
        functions = listOf(registerFunc),
        napiImports = napiImports,
        cinteropImports = cinteropImports,
        otherImports = otherImports,
        needsExperimentalNativeApi = needsExperimentalNativeApi
    )
}

/**
 * Unpacks a `ModuleExports` into the list-based overload, keeping its argument order.
 */
internal fun buildPerFileRegistration(
    registerFuncName: String,
    exports: ModuleExports
): GeneratedContent {
    return buildPerFileRegistration(
        registerFuncName,
        exports.functions,
        exports.classes,
        exports.objects,
        exports.topLevelProperties
    )
}

/**
 * 构建 FFIRegister 文件规范（ffiRegisterAll + registerKNExports，仅包含注册调用代码，不含类/常量/函数声明）。
 *
 * @param exports 全局导出数据
 * @param perFileRegFuncNames 逐文件注册函数名称列表（非空时逐个调用，为空时内联完整注册代码）
 */
internal fun buildRegistrationFileSpec(
    exports: ModuleExports,
    perFileRegFuncNames: List<String> = emptyList(),
    generatedPackage: String = GENERATED_PACKAGE
): FileSpec {
    val classes = exports.classes
    val objects = exports.objects
    // The same sorted list drives both the inlined class registration and the inheritance setup,
    // so parent links are set in the order the classes were registered.
    val sortedClasses = RegistrationItems.topologicalSortClasses(classes)
    val hasInheritanceCode = sortedClasses.any { it.parentJsName != null }

    // ffiRegisterAll 函数 - 调用注册代码
    val registerFunc = FunSpec.builder("ffiRegisterAll")
        .addParameter("env", NAPI_ENV)
        .addParameter("exports", NAPI_VALUE)
        .addCode(
            CodeBlock.builder().apply {
                // In per-file mode the calls run in the order of `perFileRegFuncNames`; either
                // branch is followed by the same inheritance block below.
                if (perFileRegFuncNames.isNotEmpty()) {
                    // 逐文件模式：依次调用逐文件注册函数
                    perFileRegFuncNames.forEach { funcName ->
                        addStatement("%L(env, exports)", funcName)
                    }
                } else {
                    // 无逐文件注册函数时：内联完整注册代码
                    RegistrationItems.emitFunctionRegistration(this, exports.functions)
                    // Property registration is emitted even when the list is empty, in the same
                    // order the per-file builder uses.
                    RegistrationItems.emitTopLevelPropertyRegistration(this, exports.topLevelProperties)

                    for (classInfo in sortedClasses) {
                        RegistrationItems.addClassRegistration(this, classInfo)
                    }

                    RegistrationItems.emitObjectRegistration(this, objects)
                }

                // 所有类注册完成后再统一执行原型链配置。
                sortedClasses.forEach { classInfo ->
                    val parentJsName = classInfo.parentJsName ?: return@forEach
                    // Both names pass through `safeIdentifier` because they become part of
                    // generated `val` names.
                    val child = safeIdentifier(classInfo.jsClassName)
                    val parent = safeIdentifier(parentJsName)
                    // Pairing child and parent keeps the `val` names unique inside
                    // `ffiRegisterAll`. If `safeIdentifier` leaves the names unchanged, child
                    // `Dog` with parent `Animal` gives `_childCtor_Dog_Animal` and
                    // `_parentCtor_Dog_Animal`.
                    val childCtorVar = "_childCtor_${child}_$parent"
                    val parentCtorVar = "_parentCtor_${child}_$parent"
                    // The generated code looks the constructor up by its JS name at run time and
                    // throws `IllegalStateException` if it was never registered. This is why this
                    // block runs only after all registrations.
                    addStatement(
                        "val %L = FFIConstructorRegistry.getConstructor(%S, env) " +
                            "?: throw IllegalStateException(%S)",
                        childCtorVar,
                        classInfo.jsClassName,
                        "${classInfo.jsClassName}: constructor was not registered before " +
                            "inheritance setup"
                    )
                    // The parent is looked up by `parentJsName` as given, not by the sanitized
                    // identifier.
                    addStatement(
                        "val %L = FFIConstructorRegistry.getConstructor(%S, env) " +
                            "?: throw IllegalStateException(%S)",
                        parentCtorVar,
                        parentJsName,
                        "$parentJsName: constructor was not registered before inheritance setup"
                    )
                    // The child constructor is passed first, then the parent.
                    addStatement("setupInheritance(env, %L, %L)", childCtorVar, parentCtorVar)
                }
            }.build()
        )
        .build()

    // registerKNExports 入口，委托给 ffiRegisterAll
    val registerKNExportsFunc = FunSpec.builder("registerKNExports")
        .addParameter("env", NAPI_ENV)
        .addParameter("exports", NAPI_VALUE)
        .addStatement("ffiRegisterAll(env, exports)")
        .build()

    // These five imports are added whatever the exports contain; only the inheritance, object and
    // property imports below depend on the data.
    val builder = FileSpec.builder(generatedPackage, "FFIRegister")
        .addAnnotation(
            AnnotationSpec.builder(OPT_IN)
                .addMember("%T::class", EXPERIMENTAL_FOREIGN_API)
                .build()
        )
        .addImport("kotlinx.cinterop", "staticCFunction")
        .addImport("org.lorvenor.kotlin.akinterop", "defineFunctionToExport")
        .addImport("org.lorvenor.kotlin.akinterop.napi", "defineClassToExport")
        .addImport("org.lorvenor.kotlin.akinterop.napi", "FFIPropertyDescriptor")
        .addImport("org.lorvenor.kotlin.akinterop", "FFIConstructorRegistry")

    // 仅在存在继承关系时导入 setupInheritance
    if (hasInheritanceCode) {
        builder.addImport("org.lorvenor.kotlin.akinterop.napi", "setupInheritance")
    }

    if (objects.isNotEmpty()) {
        builder.addImport("org.lorvenor.kotlin.akinterop.napi", "createArkObject")
        builder.addImport("org.lorvenor.kotlin.akinterop.napi", "setNamedProperty")
    }
    if (objects.isNotEmpty() || exports.topLevelProperties.isNotEmpty()) {
        builder.addImport("org.lorvenor.kotlin.akinterop.napi", "definePropertyOnObject")
    }

    return builder
        .addFunction(registerFunc)
        .addFunction(registerKNExportsFunc)
        .build()
}

/**
 * Wraps loose lists into a `ModuleExports` and always uses the default `GENERATED_PACKAGE`.
 */
internal fun buildRegistrationFileSpec(
    functions: List<FunctionExportInfo>,
    classes: List<ClassExportInfo>,
    objects: List<ObjectExportInfo> = emptyList(),
    topLevelProperties: List<TopLevelPropertyExportInfo> = emptyList(),
    perFileRegFuncNames: List<String> = emptyList()
): FileSpec {
    return buildRegistrationFileSpec(
        exports = ModuleExports(
            functions = functions,
            classes = classes,
            objects = objects,
            topLevelProperties = topLevelProperties
        ),
        perFileRegFuncNames = perFileRegFuncNames
    )
}

internal fun writeRegistrationFile(
    codeGenerator: CodeGenerator,
    exports: ModuleExports,
    originatingFiles: List<KSFile>,
    perFileRegFuncNames: List<String> = emptyList(),
    generatedPackage: String = GENERATED_PACKAGE
) {
    val fileSpec = buildRegistrationFileSpec(exports, perFileRegFuncNames, generatedPackage)
    // `Dependencies(true, …)` marks the file as aggregating, so KSP ties it to all inputs rather
    // than only to `originatingFiles`.
    fileSpec.writeTo(codeGenerator, Dependencies(true, *originatingFiles.toTypedArray()))
}
