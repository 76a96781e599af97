/*
 * Declares a read-only property in TypeScript: readonly follows any abstract or static modifiers
 * from the container, and then come the export name and the property type mapped by toJSType.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

class KNapiTSGetterCodeGen(clazz: KSClassDeclaration, property: KSPropertyDeclaration) :
    KNapiTSPropertyModifierContainer(clazz, property), IKNapiCodeGenerator {

    override fun generate(): String {
        modifiers.addModifier("readonly")
        return """
        ${modifiers.generate()}${property.exportName()}: ${property.type.resolve().toJSType()}
        """
    }
}
