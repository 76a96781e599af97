/*
 * KSP calls create to build the export processor, turning raw processor options into a generation
 * mode and two logging flags and passing the environment's code generator, logger and full option
 * map along.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/**
 * Provider for the FFIExportProcessor.
 */
class FFIExportProcessorProvider : SymbolProcessorProvider {
    /**
     * The whole options map is forwarded unchanged, so the processor itself reads the
     * generated-package option.
     */
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        // The option value is passed unchanged, so GenerationMode.fromOption decides the mode when
        // the option is missing.
        val mode = GenerationMode.fromOption(environment.options[KSP_OPTION_GENERATION_MODE])
        // A logging flag is on only when its option, trimmed and lowercased, equals "true", so "
        // TRUE " enables it while "yes", "1" or a missing option leaves it off.
        return FFIExportProcessor(
            codeGenerator = environment.codeGenerator,
            logger = environment.logger,
            generationMode = mode,
            processorOptions = environment.options,
            environment = environment,
            debugLogging = environment.options[KSP_OPTION_DEBUG_LOGGING]
                ?.trim()
                ?.lowercase() == "true",
            traceLogging = environment.options[KSP_OPTION_TRACE]
                ?.trim()
                ?.lowercase() == "true",
        )
    }
}
