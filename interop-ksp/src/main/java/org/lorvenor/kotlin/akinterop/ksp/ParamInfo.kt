/*
 * Holds one parameter's name, its export type, and whether it has a default value.
 */
package org.lorvenor.kotlin.akinterop.ksp

data class ParamInfo(
    val name: String,
    val type: ExportType,
    val hasDefault: Boolean = false,
)
