/*
 * Holds what is needed to generate the native wrapper for one exported function.
 */
package org.lorvenor.kotlin.akinterop.ksp

data class FunctionExportInfo(
    val jsName: String,
    val wrapperFunctionName: String,
    val parameters: List<ParamInfo>,
    val returnType: ExportType,
    val isSuspend: Boolean = false,
)
