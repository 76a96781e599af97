/*
 * Supplies the modifier prefix for static methods in generated declarations, overriding only
 * modifier() of KNapiTSFunctionCodeGen.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isInterface

internal class KNapiTSStaticMethodCodeGen(val clazz: KSClassDeclaration, func: KSFunctionDeclaration) : KNapiTSFunctionCodeGen(func) {

    /**
     * An abstract function on a class yields "abstract static "; on an interface, or when not
     * abstract, just "static ".
     */
    override fun modifier(): String = if (func.isAbstract && !clazz.isInterface()) "abstract static " else "static "
}
