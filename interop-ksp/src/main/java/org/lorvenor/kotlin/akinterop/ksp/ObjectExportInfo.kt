/*
 * Holds an exported object's JS name, methods and properties; objectName falls back to jsName
 * unless given separately.
 */
package org.lorvenor.kotlin.akinterop.ksp

data class ObjectExportInfo(
    val jsName: String,
    val methods: List<MethodExportInfo>,
    val properties: List<PropertyExportInfo> = emptyList(),
    val objectName: String = jsName,
    val objectPkg: String = "",
)
