/*
 * Builds the header text of generated bridge source files. buildBridgeFileContent fills a
 * KotlinPoet FileSpec with a file-level OptIn annotation, a fixed set of cinterop, NAPI and
 * akinterop imports, and one import per model type, then appends the caller's body as plain text.
 * sourceTypeImports renders the same model type names as raw import lines.
 */
package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.FileSpec
import org.lorvenor.kotlin.akinterop.ksp.ClassCodegenHelper
import org.lorvenor.kotlin.akinterop.ksp.GENERATED_PACKAGE

/**
 * Gives one "import fqn" line per distinct type name in sorted order, and an empty string for an
 * empty list; for example ["b.B", "a.A", "b.B"] becomes "import a.A\nimport b.B".
 */
fun sourceTypeImports(models: List<BridgeAbstractClassModel>): String {
    return models.map { it.kotlinTypeName }
        .distinct()
        .sorted()
        .joinToString("\n") { "import $it" }
}

/**
 * The body is joined on as raw text, so KotlinPoet neither checks nor reformats it; a blank body
 * yields the header alone.
 */
fun buildBridgeFileContent(
    fileSpecName: String,
    models: List<BridgeAbstractClassModel>,
    body: String,
    packageName: String = GENERATED_PACKAGE
): String {
    val builder = FileSpec.builder(packageName, fileSpecName)
    // Opt in to the experimental foreign and native APIs
    builder.addAnnotation(
        AnnotationSpec.builder(ClassCodegenHelper.OPT_IN)
            .addMember("%T::class", ClassCodegenHelper.EXPERIMENTAL_FOREIGN_API)
            .addMember("%T::class", ClassCodegenHelper.EXPERIMENTAL_NATIVE_API)
            .build()
    )

    // ── cinterop / kotlin reflect ──
    builder.addImport("kotlinx.cinterop", "ExperimentalForeignApi")
    builder.addImport("kotlin.reflect", "typeOf")

    // ── ArkTS NAPI types ──
    builder.addImport("platform.ArkTS.ArkTS_Napi_NativeModule", "napi_env")
    builder.addImport("platform.ArkTS.ArkTS_Napi_NativeModule", "napi_value")

    // ── akinterop generate ──
    builder.addImport("org.lorvenor.kotlin.akinterop.generate", "convertKTValueToJSValue")
    builder.addImport("org.lorvenor.kotlin.akinterop.generate", "convertJSValueToKTValue")

    // ── akinterop napi ──
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "getArkUndefined")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKString")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKInt")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKUInt")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKLong")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKULong")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKFloat")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKDouble")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKBoolean")
    builder.addImport("org.lorvenor.kotlin.akinterop.napi", "toKBigInt")

    // ── akinterop types ──
    builder.addImport("org.lorvenor.kotlin.akinterop.types", "ArkObject")
    builder.addImport("org.lorvenor.kotlin.akinterop.types", "ArkProxy")
    builder.addImport("org.lorvenor.kotlin.akinterop.types", "ArkExtendableProxy")
    builder.addImport("org.lorvenor.kotlin.akinterop.types", "ArkString")
    builder.addImport("org.lorvenor.kotlin.akinterop.types", "ArkNumber")
    builder.addImport("org.lorvenor.kotlin.akinterop.types", "ArkBigInt")
    builder.addImport("org.lorvenor.kotlin.akinterop.types", "ArkBoolean")
    builder.addImport("org.lorvenor.kotlin.akinterop.types", "ArkValue")

    // Deduplicated and sorted the same way as in sourceTypeImports.
    val fqns = models.map { it.kotlinTypeName }.distinct().sorted()
    fqns.forEach { fqn ->
        val lastDot = fqn.lastIndexOf('.')
        // A name with no dot, or whose only dot is its first character, has no package to split
        // off and gets no import; "a.b.Foo" splits at index 3 into package "a.b" and name "Foo".
        if (lastDot > 0) {
            builder.addImport(fqn.substring(0, lastDot), fqn.substring(lastDot + 1))
        }
    }
    // Trimming the trailing whitespace of the rendered file makes exactly one blank line separate
    // header and body.
    val header = builder.build().toString().trimEnd()
    return if (body.isBlank()) header else header + "\n\n" + body
}
