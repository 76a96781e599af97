/*
 * Emits a source fragment that registers one property on `clazz` through addProperty, pairing its
 * exported name and type with a setter invokable. A private setter yields the literal null, so no
 * setter is attached. Otherwise the setter is an anonymous KNapiInvokable whose body comes from
 * getSetterInvoke, whose parameter types come from getSetterParams, and which always reports and
 * returns Unit.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.Modifier

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

/**
 * Generate Property Setter Meta Data Code
 */
class KNapiPropertySetterMetaDataCodeGen(
    private val clazz: KSClassDeclaration,
    private val property: KSPropertyDeclaration
) : IKNapiCodeGenerator, IKNapiPropertyTypeMetaData {
    /**
     * Generate code.
     */
    override fun generate(): String {
        // Throws if the property has no setter, so this generator can only be used on properties
        // that declare one.
        val setter = property.setter!!
        val isPrivate = Modifier.PRIVATE in setter.modifiers
        
        val setterInvokable = if (isPrivate) {
            "null"
        } else {
            """
                object: KNapiInvokable {
                    override fun invoke(vararg params: Any?): Any? {
                        ${getSetterInvoke(clazz, property)}
                        return Unit
                    }
        
                    override val params: Array<KType>
                        get() = ${getSetterParams(clazz, property)}
        
                    override val returnType: KType = typeOf<Unit>()
                }
            """
        }
        
        // The `setter =` argument is spliced in as raw text, either the word null or the whole
        // object expression built above.
        return """
        clazz.addProperty(
            KSPProperty("${property.exportName()}", ${type(clazz)}, setter = $setterInvokable)
        )
        """
    }

}
