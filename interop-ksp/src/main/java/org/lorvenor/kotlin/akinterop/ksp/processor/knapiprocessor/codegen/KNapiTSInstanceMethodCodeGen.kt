/*
 * Generates a member method signature and marks abstract functions abstract only inside classes,
 * because TypeScript interface members take no abstract modifier.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isInterface

class KNapiTSInstanceMethodCodeGen(val clazz: KSClassDeclaration, func: KSFunctionDeclaration) :
    KNapiTSFunctionCodeGen(func) {

    override fun modifier(): String {
        return if (func.isAbstract && !clazz.isInterface()) "abstract " else ""
    }
}
