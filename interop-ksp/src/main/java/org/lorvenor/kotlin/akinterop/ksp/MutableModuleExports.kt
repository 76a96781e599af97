package org.lorvenor.kotlin.akinterop.ksp

/**
 * Mutable collector used while KSP walks declarations across a module.
 *
 * [functions], [classes], [interfaces], [objects], and [topLevelProperties]
 * accumulate [FunctionExportInfo], [ClassExportInfo], [InterfaceExportInfo],
 * [ObjectExportInfo], and [TopLevelPropertyExportInfo] instances as
 * declarations are processed. Once all declarations have been visited, call
 * [snapshot] to obtain an immutable [ModuleExports] view. [hasAnyExports]
 * checks whether any export was registered at all.
 */
open class MutableModuleExports(
    val functions: MutableList<FunctionExportInfo> = mutableListOf(),
    val classes: MutableList<ClassExportInfo> = mutableListOf(),
    val interfaces: MutableList<InterfaceExportInfo> = mutableListOf(),
    val objects: MutableList<ObjectExportInfo> = mutableListOf(),
    val topLevelProperties: MutableList<TopLevelPropertyExportInfo> = mutableListOf()
) {
    /**
     * False only when all five lists are empty, which is the case for a fresh collector.
     */
    fun hasAnyExports(): Boolean {
        return functions.isNotEmpty() || classes.isNotEmpty() ||
            interfaces.isNotEmpty() || objects.isNotEmpty() ||
            topLevelProperties.isNotEmpty()
    }

    /**
     * Each list is copied with toList, so declarations added to this collector afterwards do not
     * show up in the returned ModuleExports.
     */
    fun snapshot(): ModuleExports {
        return ModuleExports(
            functions = functions.toList(),
            classes = classes.toList(),
            interfaces = interfaces.toList(),
            objects = objects.toList(),
            topLevelProperties = topLevelProperties.toList()
        )
    }
}
