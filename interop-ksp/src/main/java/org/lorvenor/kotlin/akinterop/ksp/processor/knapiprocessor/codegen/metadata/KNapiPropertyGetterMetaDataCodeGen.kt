/*
 * Emits a `clazz.addProperty(KSPProperty(...))` statement for a property registered with a getter
 * only. The getter invokable's body, parameter types and property type come from the
 * `IKNapiPropertyTypeMetaData` helpers.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.Modifier
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

class KNapiPropertyGetterMetaDataCodeGen(
    private val clazz: KSClassDeclaration,
    private val property: KSPropertyDeclaration
) : IKNapiCodeGenerator, IKNapiPropertyTypeMetaData {
    override fun generate(): String {
        // The property must declare a getter, or `!!` throws during generation.
        val getter = property.getter!!
        // A private getter is registered as `null`, so the property is listed but gets no getter
        // invokable.
        val getterBody = if (getter.modifiers.contains(Modifier.PRIVATE)) {
            "null"
        } else {
            """
                object: KNapiInvokable {
                    override fun invoke(vararg params: Any?): Any? {
                        ${getGetterInvoke(this.clazz, this.property)}
                    }
        
                    override val params: Array<KType>
                        get() = ${getGetterParams(this.clazz, this.property)}
        
                    override val returnType: KType = typeOf<${getPropertyType(property)}>()
                }
            """
        }

        // `clazz` inside this string refers to a variable at the place where the emitted code is
        // pasted, not to this codegen's field.
        return """
        clazz.addProperty(
            KSPProperty("${property.exportName()}", ${type(this.clazz)}, getter = $getterBody)
        )
    """
    }
}
