/*
 * Runs the code generation behind ProcessGenerationDelegate by forwarding process and finish to
 * one lazily built SymbolProcessor. The first call of either method stores the environment in
 * KNapiEnvironment and then checks whether generation is enabled.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSAnnotated
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment

class ProcessGenerationRunner(private val environment: SymbolProcessorEnvironment) : ProcessGenerationDelegate {

    /**
     * lazy defers setup until the first process or finish call and builds the delegate only once,
     * so later rounds reuse the same processors.
     */
    private val delegateProcess: SymbolProcessor by lazy {
        KNapiEnvironment.setEnvironment(environment)
        // when disabled, use a processor that does nothing
        if (!KNapiEnvironment.enable) {
            // When disabled, process returns an empty list, so no symbols are deferred to a later
            // round.
            return@lazy object : SymbolProcessor {
                override fun process(resolver: Resolver): List<KSAnnotated> = emptyList()
                override fun finish() {}
            }
        }

        // Each builder makes one processor; KNapiMultipleProcessors runs them as a single
        // delegate.
        val builders = listOf(
            KNapiKt2TsProcessorBuilder(environment)
        )

        val processors = builders.map { it.build() }
        KNapiMultipleProcessors(processors)
    }

    override fun process(resolver: Resolver): List<KSAnnotated> {
        return delegateProcess.process(resolver)
    }

    override fun finish() {
        delegateProcess.finish()
    }

}
