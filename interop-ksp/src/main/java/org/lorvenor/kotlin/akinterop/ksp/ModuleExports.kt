package org.lorvenor.kotlin.akinterop.ksp

/**
 * Intermediate holder that collects all export info of a module,
 * so that the generators can work from a single, pre-collected view.
 */
data class ModuleExports(
    val functions: List<FunctionExportInfo> = emptyList(),
    val classes: List<ClassExportInfo> = emptyList(),
    val interfaces: List<InterfaceExportInfo> = emptyList(),
    val objects: List<ObjectExportInfo> = emptyList(),
    val topLevelProperties: List<TopLevelPropertyExportInfo> = emptyList(),
) {
    /**
     * True when at least one category has an entry. An instance built with all defaults returns
     * false.
     */
    fun hasAnyExports(): Boolean =
        functions.isNotEmpty() ||
                classes.isNotEmpty() ||
                interfaces.isNotEmpty() ||
                objects.isNotEmpty() ||
                topLevelProperties.isNotEmpty()
}
