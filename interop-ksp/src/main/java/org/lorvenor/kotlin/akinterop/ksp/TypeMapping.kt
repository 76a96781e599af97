/*
 * Maps the fully qualified names of Kotlin primitive types and String to the names of NAPI
 * conversion functions, and turns KSP types into ExportType descriptions for codegen.
 * defaultRegistry copies the defaults with toMutableMap, so each registry gets its own mutable
 * map.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isArkProxy

object TypeMapping {
    data class Conversion(
        val toNapi: String,
        val fromNapi: String,
        val importPackage: String = "org.lorvenor.kotlin.akinterop.napi",
        val isGenerated: Boolean = false
    )

    private fun defaultConversions(): Map<String, Conversion> = mapOf(
        "kotlin.Int" to Conversion("toArkNumber", "toKInt"),
        "kotlin.UInt" to Conversion("toArkNumber", "toKUInt"),
        "kotlin.Long" to Conversion("toArkBigInt", "toKBigInt"),
        "kotlin.Float" to Conversion("toArkNumber", "toKFloat"),
        "kotlin.Double" to Conversion("toArkNumber", "toKDouble"),
        "kotlin.Boolean" to Conversion("toArkBoolean", "toKBoolean"),
        "kotlin.String" to Conversion("toArkString", "toKString")
    )

    fun defaultRegistry(): ExportTypeRegistry = ExportTypeRegistry(defaultConversions().toMutableMap())
}

/**
 * Global extensions for KSP analysis logic.
 */

fun KSType.qualifiedTypeName(): String {
    // Declarations with no qualified name give an empty fqn.
    return declaration.qualifiedName?.asString() ?: ""
}

fun KSType.toExportType(): ExportType {
    val fqn = qualifiedTypeName()
    val decl = declaration as? KSClassDeclaration

    return ExportType(
        fqn = fqn,
        nullable = isMarkedNullable,
        arguments = if (CollectionCodegen.isCollection(fqn)) {
            arguments.mapNotNull { it.type?.resolve()?.toExportType() }
        } else {
            emptyList()
        },
        isArkProxy = decl != null && decl.isArkProxy()
    )
}

fun KSType.isExportableType(typeRegistry: TypeConversionResolver): Boolean {
    return CollectionCodegen.isTypeSupported(this, typeRegistry)
}
