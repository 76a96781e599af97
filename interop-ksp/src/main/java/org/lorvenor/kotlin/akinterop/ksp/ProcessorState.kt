/*
 * Holds one pass's accumulated exports, their originating source files and per-file registration
 * function names, plus a failure flag that can only be set, never cleared, from outside.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.symbol.KSFile

/**
 * Mutable state collected during a symbol-processing pass.
 */
internal class ProcessorState {
    val exports = MutableModuleExports()
    val originatingFiles = mutableListOf<KSFile>()
    val perFileRegFuncNames = mutableListOf<String>()
    var hasGenerationFailures = false
        private set

    fun addOriginatingFile(file: KSFile?) {
        // Null files are dropped, so a declaration without a source file adds nothing here.
        file?.let(originatingFiles::add)
    }

    fun markFailure() {
        hasGenerationFailures = true
    }

    fun hasAnyExports(): Boolean = exports.hasAnyExports()
}
