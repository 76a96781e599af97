/*
 * Registers a TypeScript generator for each global function with the shared KNapiTsCodeGen, whose
 * generate call in KNapiTSCodeGenProcessor.finish renders it. The class itself keeps no state.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSGlobalFunctionCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTsCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiKt2TsEmptyProcessor

class KNapiTSGlobalFunctionCodeGenProcessor : KNapiKt2TsEmptyProcessor() {
    override fun processGlobalFunction(func: KSFunctionDeclaration) {
        KNapiTsCodeGen.addCodeGen(KNapiTSGlobalFunctionCodeGen(func))
    }
}
