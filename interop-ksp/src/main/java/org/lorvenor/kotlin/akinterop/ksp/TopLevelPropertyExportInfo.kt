package org.lorvenor.kotlin.akinterop.ksp

/**
 * The emitter builds a setter only when setterWrapperName is non-null.
 */
data class TopLevelPropertyExportInfo(
    val jsName: String,
    val kotlinName: String,       // bare property name (no pkg)
    val type: ExportType,
    val isReadOnly: Boolean,      // false === var, generate setter
    val getterWrapperName: String,
    val setterWrapperName: String?,
    val propPkg: String,          // package of the property, may be empty
)
