@file:JvmName("TypeMappingKt")

package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isArkProxy

/**
 * Global extensions for KSP analysis logic.
 */

fun KSType.qualifiedTypeName(): String {
    // A declaration with no qualified name, such as a local class, yields an empty fqn.
    return declaration.qualifiedName?.asString() ?: ""
}

fun KSType.toExportType(): ExportType {
    val fqn = qualifiedTypeName()
    // Anything that is not a class declaration, such as a type parameter, is never marked
    // isArkProxy.
    val decl = declaration as? KSClassDeclaration

    return ExportType(
        fqn = fqn,
        nullable = isMarkedNullable,
        arguments = if (CollectionCodegen.isCollection(fqn)) {
            // Only collections keep type arguments, and mapNotNull drops star projections, which
            // have no type.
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
