/*
 * Builds the Kotlin-to-TypeScript processor by handing KNapiKt2TsProcessor a fixed list of four
 * stage processors: metadata, proxy, register entry and TypeScript code generation.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiKt2TsEmptyProcessor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiKt2TsProcessor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiMetaDataProcessor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiProxyProcessor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiRegisterEntryProcessor

class KNapiKt2TsProcessorBuilder(private val environment: SymbolProcessorEnvironment) : IKNapiProcessorBuilder{
    override fun build(): SymbolProcessor {
        // The list order is the order in which the stages are given to KNapiKt2TsProcessor.
        // KNapiTSCodeGenProcessor comes last and writes its output files in finish.
        val processors: List<KNapiKt2TsEmptyProcessor> = listOf(
            KNapiMetaDataProcessor(),
            KNapiProxyProcessor(),
            KNapiRegisterEntryProcessor(),
            KNapiTSCodeGenProcessor(),
        )
        return KNapiKt2TsProcessor(processors)
    }
}
