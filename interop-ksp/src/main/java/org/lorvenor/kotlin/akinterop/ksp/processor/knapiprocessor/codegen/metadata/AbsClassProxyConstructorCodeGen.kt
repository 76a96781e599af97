/*
 * Emits a secondary constructor for a generated proxy class. The constructor declares the
 * function's parameters with their Kotlin types and passes them by name, in the same order, to
 * super.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType

class AbsClassProxyConstructorCodeGen(
    val clazz: KSClassDeclaration,
    val func: KSFunctionDeclaration
) : IKNapiCodeGenerator {
    override fun generate(): String {
        // A parameter without a name makes !! throw, which stops generation.
        val params = func.parameters.joinToString { "${it.name!!.asString()}: ${it.type.asKtType()}" }
        return """
        |
        |   constructor(${params}) : super(${func.parameters.joinToString { it.name!!.asString() }})
        |
        """.trimMargin()
    }
}
