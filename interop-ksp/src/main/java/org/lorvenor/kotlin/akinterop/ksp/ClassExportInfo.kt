/*
 * Holds the export description of one class: its JS name, methods, constructor parameters,
 * properties, static members and optional parent JS name, with the Kotlin class name defaulting to
 * the JS name and the package defaulting to empty.
 */
package org.lorvenor.kotlin.akinterop.ksp

/**
 * Pre-computed export info for @KNExportClass.
 */
data class ClassExportInfo(
    val jsClassName: String,
    val methods: List<MethodExportInfo>,
    val constructorParams: List<ParamInfo> = emptyList(),
    val properties: List<PropertyExportInfo> = emptyList(),
    val parentJsName: String? = null,
    val staticMethods: List<MethodExportInfo> = emptyList(),
    val staticProperties: List<PropertyExportInfo> = emptyList(),
    val className: String = jsClassName,
    val classPkg: String = "",
) {
    /**
     * Recomputed on each access from className rather than jsClassName, so when the two differ the
     * wrapper name follows the Kotlin name.
     */
    val constructorWrapperName: String get() = GeneratedNames.classConstructorWrapper(className)
    /** Fully-qualified Kotlin name of the class. */
    val kotlinFqn: String get() = if (classPkg.isEmpty()) className else "$classPkg.$className"
}
