package org.lorvenor.kotlin.akinterop.ksp

/**
 * Data class for method export information.
 */
data class MethodExportInfo(
    val jsName: String,
    val wrapperFunctionName: String,
    val parameters: List<ParamInfo>,
    val returnType: ExportType,
    val kotlinName: String = jsName,
    val isSuspend: Boolean = false,
)
