/*
 * Shared base for property generators; it derives the TypeScript modifiers once, at construction,
 * from the property and its owning class.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.isAbstract
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isInterface

open class KNapiTSPropertyModifierContainer (val clazz: KSClassDeclaration,
                                        val property: KSPropertyDeclaration){
    var modifiers: KNapiTSModifierGenerator = KNapiTSModifierGenerator()

    init {
        // Interface members never receive abstract, in line with TypeScript interfaces.
        if (property.isAbstract() && !clazz.isInterface()) {
            modifiers.addModifier("abstract")
        }
        // Properties of an object or a companion object are emitted as static.
        if (clazz.isCompanionObject || clazz.classKind == ClassKind.OBJECT){
            modifiers.addModifier("static")
        }
    }
}
