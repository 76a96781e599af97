/*
 * Collects TypeScript code generators for each interface, class, global function and type alias by
 * delegating to a fresh per-kind processor. In finish it renders them once and writes the result
 * into two files.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSTypeAlias
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTsCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiKt2TsEmptyProcessor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.plusAssign

class KNapiTSCodeGenProcessor : KNapiKt2TsEmptyProcessor() {
    override fun processInterface(iface: KSClassDeclaration) {
        KNapiTsClassCodeGenProcessor().processInterface(iface)
    }

    override fun processClass(clazz: KSClassDeclaration) {
        KNapiTsClassCodeGenProcessor().processClass(clazz)
    }

    override fun processGlobalFunction(func: KSFunctionDeclaration) {
        KNapiTSGlobalFunctionCodeGenProcessor().processGlobalFunction(func)
    }

    override fun processTypeAlias(typeAlias: KSTypeAlias) {
        KNapiTSTypeAliasCodeGenProcessor().processTypeAlias(typeAlias)
    }
    override fun finish() {
        generateFile()
    }

    private fun generateFile() {
        val content = KNapiTsCodeGen.generate()
        val tsFile = KNapiFileGenerator.createKtFile("Index")
        // The TypeScript text is wrapped in a block comment so KNapiGenerated_Index.kt stays valid
        // Kotlin while still carrying the declarations.
        tsFile += "/**\n"
        tsFile += content
        tsFile += "**/\n"
        tsFile.close()

        // The same content goes unwrapped into ffi_export.d.ts. The empty package name places that
        // file at the output root.
        val dtsFile = KNapiFileGenerator.createFile("", "ffi_export", "d.ts")
        dtsFile += content
        dtsFile.close()
    }
}
