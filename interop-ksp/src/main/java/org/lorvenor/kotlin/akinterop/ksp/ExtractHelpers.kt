/*
 * Decides which functions and properties a KSP processor exports and reads their JS names,
 * mutability, parameters and return types. Annotations are matched by the fully qualified name of
 * their resolved type. The filters combine public visibility, the hide annotation and, unless
 * exportAll is set, the export annotation.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.isPublic
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration

// ===========================================================================
// Internal annotation helpers
// ===========================================================================

// Methods that are never exported, regardless of annotations
internal val EXCLUDED_METHOD_NAMES = setOf("toString", "hashCode", "equals", "<init>")

/**
 * Returns null when the resolved declaration has no qualified name, so such an annotation never
 * matches any fqn passed in.
 */
private fun KSAnnotation.fqn(): String? =
    annotationType.resolve().declaration.qualifiedName?.asString()

internal fun KSAnnotated.findAnnotation(fqn: String): KSAnnotation? =
    annotations.firstOrNull { it.fqn() == fqn }

internal fun KSAnnotated.hasAnnotation(fqn: String): Boolean =
    annotations.any { it.fqn() == fqn }

/**
 * A missing, non-String or empty "name" argument gives the fallback; for example, name = ""
 * returns the fallback.
 */
internal fun KSAnnotation.extractCustomName(fallback: String): String =
    arguments.firstOrNull { it.name?.asString() == "name" }
        ?.value?.let { it as? String }?.takeIf { it.isNotEmpty() } ?: fallback

/**
 * A missing or non-Boolean "exportAll" argument counts as false.
 */
internal fun KSAnnotation.extractExportAll(): Boolean =
    arguments.firstOrNull { it.name?.asString() == "exportAll" }
        ?.value?.let { it as? Boolean } ?: false

// ===========================================================================
// Property helpers
// ===========================================================================

internal fun KSPropertyDeclaration.resolveReadOnly(): Boolean {
    // A val is always read-only.
    if (!isMutable) return true
    // A var is read-only only if the export-field annotation explicitly sets mutable = false; a
    // missing annotation or argument yields null, which is not false, so the property stays
    // writable.
    return findAnnotation(KN_EXPORT_FIELD_FQN)
        ?.arguments?.firstOrNull { it.name?.asString() == "mutable" }
        ?.value?.let { it as? Boolean } == false
}

// ===========================================================================
// Filter predicates
// ===========================================================================

internal fun KSFunctionDeclaration.isExportableMember(): Boolean =
    isPublic() &&
        simpleName.asString() !in EXCLUDED_METHOD_NAMES &&
        !hasAnnotation(KN_HIDE_FQN)

/**
 * With exportAll off, a function must also carry the export-function annotation.
 */
internal fun methodExportFilter(exportAll: Boolean): (KSFunctionDeclaration) -> Boolean =
    if (exportAll) { f -> f.isExportableMember() }
    else { f -> f.isExportableMember() && f.hasAnnotation(KN_EXPORT_FUNCTION_FQN) }

/**
 * Unlike methods, properties are not checked against EXCLUDED_METHOD_NAMES.
 */
internal fun propertyExportFilter(exportAll: Boolean): (KSPropertyDeclaration) -> Boolean =
    if (exportAll) { p -> p.isPublic() && !p.hasAnnotation(KN_HIDE_FQN) }
    else { p -> p.isPublic() && p.hasAnnotation(KN_EXPORT_FIELD_FQN) && !p.hasAnnotation(KN_HIDE_FQN) }

// ===========================================================================
// Member extraction
// ===========================================================================

internal fun KSFunctionDeclaration.extractJsName(
    annotationFqn: String? = KN_EXPORT_FUNCTION_FQN,
): String = annotationFqn?.let { findAnnotation(it)?.extractCustomName(simpleName.asString()) } ?: simpleName.asString()

/**
 * Each parameter gets its zero-based position.
 */
internal fun KSFunctionDeclaration.extractParameters(): List<ParamInfo> =
    parameters.mapIndexed { i, p -> p.toParamInfo(i) }

/**
 * Falls back to kotlin.Unit when no return type is declared.
 */
internal fun KSFunctionDeclaration.extractReturnType(): ExportType =
    returnType?.resolve()?.toExportType() ?: ExportType("kotlin.Unit")
