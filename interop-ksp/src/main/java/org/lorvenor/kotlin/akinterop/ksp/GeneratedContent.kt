/*
 * Holds generated KotlinPoet declarations and the imports they need for each export, and merges
 * several of these bundles into one by joining the declaration lists in input order and taking the
 * union of the import sets. The merged bundle is then turned into one FileSpec. That file carries
 * a single file-level @OptIn, the imports, and all the properties, types and functions, but no
 * registration function. The experimental native opt-in is added when any merged part asked for
 * it.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec

/**
 * Declarations generated for one export, with the imports they need: [napiImports] from
 * org.lorvenor.kotlin.akinterop.napi, [cinteropImports] from kotlinx.cinterop and [otherImports]
 * as (package, name) pairs.
 */
internal data class GeneratedContent(
    val functions: List<FunSpec> = emptyList(),
    val types: List<TypeSpec> = emptyList(),
    val properties: List<PropertySpec> = emptyList(),
    val napiImports: Set<String> = emptySet(),
    val cinteropImports: Set<String> = emptySet(),
    val otherImports: Set<Pair<String, String>> = emptySet(),
    val needsExperimentalNativeApi: Boolean = false,
)

/**
 * 将多个 GeneratedContent 合并为单个
 */
internal fun mergeContent(contents: List<GeneratedContent>): GeneratedContent =
    GeneratedContent(
        functions = contents.flatMap { it.functions },
        types = contents.flatMap { it.types },
        properties = contents.flatMap { it.properties },
        napiImports = contents.flatMap { it.napiImports }.toSet(),
        cinteropImports = contents.flatMap { it.cinteropImports }.toSet(),
        otherImports = contents.flatMap { it.otherImports }.toSet(),
        needsExperimentalNativeApi = contents.any { it.needsExperimentalNativeApi }
    )

/**
 * 统一构建文件级别的 FileSpec
 *
 * 文件包含 import + opt-in + 所有类型/函数声明，
 * 不包含注册函数。
 */
internal fun buildAggregatedFileSpec(
    fileName: String,
    content: GeneratedContent,
    generatedPackage: String = GENERATED_PACKAGE
): FileSpec {
    val fileBuilder = FileSpec.builder(generatedPackage, fileName)

    // 动态构建 @OptIn 注解
    val requiredOptIns = mutableListOf<ClassName>(ClassCodegenHelper.EXPERIMENTAL_FOREIGN_API)
    // The foreign-API marker is always in the list, and the native-API marker is added only when
    // the flag is set, so the annotation has one or two entries.
    if (content.needsExperimentalNativeApi) {
        requiredOptIns.add(ClassCodegenHelper.EXPERIMENTAL_NATIVE_API)
    }
    fileBuilder.addAnnotation(
        AnnotationSpec.builder(ClassCodegenHelper.OPT_IN).apply {
            // Each marker becomes its own %T::class member, so one @OptIn annotation lists every
            // required class literal instead of several annotations being stacked.
            requiredOptIns.forEach { addMember("%T::class", it) }
        }.build()
    )

    // 添加 import
    content.cinteropImports.forEach { fileBuilder.addImport("kotlinx.cinterop", it) }
    // The import collections are sets, so a name that several merged exports need is imported
    // once.
    content.napiImports.forEach { fileBuilder.addImport("org.lorvenor.kotlin.akinterop.napi", it) }
    content.otherImports.forEach { (pkg, name) -> fileBuilder.addImport(pkg, name) }

    // 添加所有属性、类型与函数声明
    content.properties.forEach { fileBuilder.addProperty(it) }
    // Declarations are added as properties, then types, then functions, each group in the order
    // mergeContent concatenated them.
    content.types.forEach { fileBuilder.addType(it) }
    content.functions.forEach { fileBuilder.addFunction(it) }

    return fileBuilder.build()
}
