/*
 * Picks the TypeScript form of a property by its accessors. A property with both getter and setter
 * becomes a plain mutable field with the container's modifiers. A setter alone goes to
 * KNapiTSSetterCodeGen, and otherwise KNapiTSGetterCodeGen renders it readonly.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

class KNapiTSPropertyCodeGen( clazz: KSClassDeclaration, property: KSPropertyDeclaration)
    : KNapiTSPropertyModifierContainer(clazz, property), IKNapiCodeGenerator {

    override fun generate() : String {
        //property and getter
        if (property.setter != null && property.getter != null) {
            return generateProperty()
        }

        // These delegates are built fresh, each with its own modifier list.
        return if (property.setter != null) {
            KNapiTSSetterCodeGen(clazz, property).generate()
        } else {
            KNapiTSGetterCodeGen(clazz, property).generate()
        }
    }

    private fun generateProperty() : String {
        return """
        ${modifiers.generate()}${property.exportName()}: ${property.type.resolve().toJSType()}
        """
    }


}
