package org.lorvenor.kotlin.akinterop.ksp

/**
 * Metadata for a property that should be exported to JS via N-API.
 */
data class PropertyExportInfo(
	/** JS-visible property name (from annotation or same as kotlinName). */
	val jsName: String,
	val type: ExportType,
	val isReadOnly: Boolean,
	val getterWrapperName: String,
	val setterWrapperName: String?,
	/** Kotlin property name as declared in source. */
	val kotlinName: String = jsName,
)
