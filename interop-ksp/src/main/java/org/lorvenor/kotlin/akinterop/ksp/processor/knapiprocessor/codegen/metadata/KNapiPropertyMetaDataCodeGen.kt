/*
 * Emits a `clazz.addProperty(KSPProperty(...))` statement for a property that has both a getter
 * and a setter, with each accessor either an anonymous `KNapiInvokable` or `null`. The getter part
 * matches the getter-only codegen. The setter invokable delegates its body and parameter types to
 * the `IKNapiPropertyTypeMetaData` helpers.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.Modifier
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

class KNapiPropertyMetaDataCodeGen(
    private val clazz: KSClassDeclaration,
    private val property: KSPropertyDeclaration
) : IKNapiCodeGenerator, IKNapiPropertyTypeMetaData {

    override fun generate(): String {
        // Both accessors must exist on the declaration. A missing getter or setter makes `!!`
        // throw during generation.
        val getter = property.getter!!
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

        val setter = property.setter!!
        // Each accessor is checked on its own. For example, a property whose setter carries the
        // private modifier registers `getter = object ...` and `setter = null`.
        val setterBody = if (setter.modifiers.contains(Modifier.PRIVATE)) {
            "null"
        } else {
            """
                object: KNapiInvokable {
                    override fun invoke(vararg params: Any?): Any? {
                        ${getSetterInvoke(this.clazz, this.property)}
                        return Unit
                    }
        
                    override val params: Array<KType>
                        get() = ${getSetterParams(this.clazz, this.property)}
        
                    override val returnType: KType = typeOf<Unit>()
                }
            """
        }

        // The emitted statement names both accessors explicitly, so a `null` on either side
        // reaches the `KSPProperty` constructor as is.
        return """
        clazz.addProperty(
            KSPProperty("${property.exportName()}", ${type(this.clazz)}, getter = $getterBody, setter = $setterBody)
        )
        """
    }
}
