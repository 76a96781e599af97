/*
 * Wraps each type alias in a KNapiTSTypeAliasCodeGen and adds it to KNapiTsCodeGen, whose output
 * KNapiTSCodeGenProcessor.finish writes. Nothing is held in this class.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.symbol.KSTypeAlias
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTsCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.KNapiTSTypeAliasCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiKt2TsEmptyProcessor

class KNapiTSTypeAliasCodeGenProcessor : KNapiKt2TsEmptyProcessor() {
    override fun processTypeAlias(typeAlias: KSTypeAlias) {
        KNapiTsCodeGen.addCodeGen(KNapiTSTypeAliasCodeGen(typeAlias))
    }
}
