package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.symbol.KSFile

/**
 * Per-round mutable state.
 */
internal class RoundGenerationState {
    /** Generated content collected during this round, keyed by source file. */
    val contentByFile: MutableMap<KSFile, MutableList<GeneratedContent>> = mutableMapOf()

    /**
     * Per-file export info, created on first request for a file.
     */
    val exportsByFile: MutableMap<KSFile, PerFileExports> = mutableMapOf()

    fun addContent(file: KSFile?, content: GeneratedContent) {
        // Content without a source file is dropped.
        if (file == null) return
        contentByFile.getOrPut(file) { mutableListOf() }.add(content)
    }

    /**
     * Null file yields null; otherwise an empty PerFileExports is created on first request.
     */
    fun fileExports(file: KSFile?): PerFileExports? {
        if (file == null) return null
        return exportsByFile.getOrPut(file) { PerFileExports() }
    }
}
