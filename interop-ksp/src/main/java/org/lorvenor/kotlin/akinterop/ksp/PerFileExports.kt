package org.lorvenor.kotlin.akinterop.ksp

/**
 * Exports collected from a single original source file.
 */
internal class PerFileExports : MutableModuleExports()
