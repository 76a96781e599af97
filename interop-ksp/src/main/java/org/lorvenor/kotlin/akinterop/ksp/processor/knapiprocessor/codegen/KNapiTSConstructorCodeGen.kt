/*
 * Emits a TypeScript constructor signature for a class, with the parameter list rendered by
 * toCallJSParams from the Kotlin constructor function.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration

class KNapiTSConstructorCodeGen(private val clazz: KSClassDeclaration, private val func: KSFunctionDeclaration)
    : IKNapiCodeGenerator {

    override fun generate() : String {
        return generateForClass()
    }

    private fun generateForClass() : String {
       return """
        constructor(${func.toCallJSParams()})
        """
    }
}
