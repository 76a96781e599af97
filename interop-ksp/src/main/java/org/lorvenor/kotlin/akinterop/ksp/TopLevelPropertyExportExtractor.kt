/*
 * Validates one top-level property annotated with @KNExportField and turns it into a
 * TopLevelPropertyExportInfo, or logs an error against the property and returns null. The checks
 * run in order (not a member, not an extension, public, exportable type in context.typeRegistry),
 * and the first failure stops processing. The JS name is the annotation's custom name when
 * present, otherwise the Kotlin name. Wrapper names come from context.names, and no setter name is
 * produced for read-only properties.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.isPublic
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSPropertyDeclaration

internal fun generateTopLevelPropertyExport(
    prop: KSPropertyDeclaration,
    logger: KSPLogger,
    context: CodegenContext = CodegenContext.isolated(),
): TopLevelPropertyExportInfo? {
    val propName = prop.simpleName.asString()

    if (prop.parentDeclaration != null) {
        logger.error("@KNExportField top-level path called on a member property '$propName' — this is a classifier bug; member properties must flow through the class/object path", prop)
        return null
    }

    if (prop.extensionReceiver != null) {
        logger.error("@KNExportField: extension properties are not supported (property '$propName')", prop)
        return null
    }

    if (!prop.isPublic()) {
        logger.error("@KNExportField: top-level property '$propName' must be public", prop)
        return null
    }

    val resolvedType = prop.type.resolve()
    val typeFqn = resolvedType.qualifiedTypeName()
    if (!resolvedType.isExportableType(context.typeRegistry)) {
        // The error lists every supported type except kotlin.Unit, with the "kotlin." prefix
        // stripped, so "kotlin.Int" appears as "Int".
        val supported = context.typeRegistry.supportedTypeNames()
            .filter { it != "kotlin.Unit" }
            .joinToString(", ") { it.removePrefix("kotlin.") }
        logger.error("@KNExportField: type '${typeFqn.substringAfterLast('.')}' is not supported. Supported: $supported", prop)
        return null
    }

    val annotation = prop.findAnnotation(KN_EXPORT_FIELD_FQN)
    val jsName = annotation?.extractCustomName(propName) ?: propName
    // When isReadOnly is true, setterWrapperName becomes null, and the registration code reads
    // that null as "no setter".
    val isReadOnly = prop.resolveReadOnly()

    return TopLevelPropertyExportInfo(
        jsName = jsName,
        kotlinName = propName,
        type = resolvedType.toExportType(),
        isReadOnly = isReadOnly,
        getterWrapperName = context.names.topLevelPropertyGetter(propName),
        setterWrapperName = if (isReadOnly) null else context.names.topLevelPropertySetter(propName),
        propPkg = prop.packageName.asString(),
    )
}
