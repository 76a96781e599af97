/*
 * Emits a TypeScript setter declaration for one property: the base class supplies any abstract or
 * static modifiers, and generate adds set and one value parameter typed from the property's
 * resolved type.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

class KNapiTSSetterCodeGen(clazz: KSClassDeclaration, property: KSPropertyDeclaration)
    : KNapiTSPropertyModifierContainer(clazz, property), IKNapiCodeGenerator {

    override fun generate(): String {
        // Container modifiers come first, for example "static set x(value: T)".
        modifiers.addModifier("set")
        // No space is needed before the name, because the modifier text already ends in one.
        return """
        ${modifiers.generate()}${property.exportName()}(value: ${property.type.resolve().toJSType()})
        """
    }
}
