/*
 * Gathers metadata generators for exported classes, interfaces and top-level functions as symbols
 * arrive, then writes them all into a single MetaData Kotlin file when finish is called. Classes
 * and interfaces go into the same list and are handled alike.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiImportsGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata.KNapiClassMetaDataCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata.KNapiClassMetaDataInitCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata.KNapiGlobalFuncInitMetaDataCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata.KNapiGlobalFunctionMetaDataCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.KNapiFileGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.plusAssign

class KNapiMetaDataProcessor : KNapiKt2TsEmptyProcessor() {
    private val classes  = mutableListOf<KNapiClassMetaDataCodeGen>()
    private val functions = mutableListOf<KNapiGlobalFunctionMetaDataCodeGen>()

    /**
     * Filled only inside finish, with one subclass name per entry in classes, in the same order.
     */
    private val names = mutableListOf<String>()
    override fun processInterface(iface: KSClassDeclaration) {
        classes.add(KNapiClassMetaDataCodeGen(iface))
    }

    override fun processClass(clazz: KSClassDeclaration) {
        classes.add(KNapiClassMetaDataCodeGen(clazz))
    }

    override fun processGlobalFunction(func: KSFunctionDeclaration) {
        functions.add(KNapiGlobalFunctionMetaDataCodeGen(func))
    }
    /**
     * The file is written as imports, then each class's metadata code, then class init code built
     * from the collected names, then the function init code. The names list must be complete
     * before the init generator is created.
     */
    override fun finish() {
        val os = KNapiFileGenerator.createKtFile("MetaData")
        os += KNapiImportsGenerator.generate()
        classes.forEach {
            os += it.generate()
            names.add(it.generateSubClassName())
        }
        os += KNapiClassMetaDataInitCodeGen(names).generate()
        os += KNapiGlobalFuncInitMetaDataCodeGen(functions).generate()
        os.close()
    }
}
