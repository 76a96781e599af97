/*
 * Emits one Kotlin file named RegisterEntry in finish by appending generated import text, then
 * module-init code, then module-register code, in that order, to the stream that
 * KNapiFileGenerator creates.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiImportsGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.KNapiModuleInitCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.KNapiModuleRegisterCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.KNapiFileGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.plusAssign

class KNapiRegisterEntryProcessor : KNapiKt2TsEmptyProcessor() {

    override fun finish() {
        val file = KNapiFileGenerator.createKtFile("RegisterEntry")
        file += KNapiImportsGenerator.generate()
        file += KNapiModuleInitCodeGen().generate()
        file += KNapiModuleRegisterCodeGen().generate()

        // Closing releases the stream once all three sections are written, so no append may come
        // after this call.
        file.close()
    }
}
