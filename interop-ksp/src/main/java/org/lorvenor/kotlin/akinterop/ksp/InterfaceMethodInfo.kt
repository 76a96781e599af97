package org.lorvenor.kotlin.akinterop.ksp

/**
 * Represents a single method declared on an interface annotated with `@KNExportInterface`.
 *
 * Used to generate reverse-proxy method delegation code that forwards calls
 * to the wrapped JS reference.
 */
data class InterfaceMethodInfo(
    val name: String,
    val parameters: List<ParamInfo>,
    val returnType: ExportType,
    /** JS method name as it appears on the JS object, after applying `@KNExportFunction(name = ...)`
     *  on the interface method. Defaults to [name] when no explicit name is given. */
    val jsName: String = name,
    /** True when the interface method is declared `suspend`. */
    val isSuspend: Boolean = false,
)
