/*
 * Generates the statement that registers one enum entry as a static property on the generated
 * clazz. The getter takes no parameters and returns the entry written as the enum's qualified name
 * followed by the entry name. Its return type is the enum class.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType

/**
 * Exposes one enum entry as a static, parameterless, read-only property. enumEntry is the entry's
 * declaration, and its parent is the enum class.
 */
class KNapiEnumCaseAsGetterMetaDataCodeGen(private val enumEntry: KSClassDeclaration) : IKNapiCodeGenerator {

    /**
     * parentDeclaration!! and the cast throw during generation if the entry has no parent or its
     * parent is not a class declaration.
     */
    override fun generate(): String {
        return """
        clazz.addProperty(
            KSPProperty("${getPropertyName(enumEntry)}", KSPPropertyType.Static, getter = object: KNapiInvokable {
                override fun invoke(vararg params: Any?): Any? {
                    return ${enumEntry.parentDeclaration!!.qualifiedName!!.asString()}.${enumEntry.simpleName.asString()}
                }
    
                override val params: Array<KType>
                    get() = arrayOf()
    
                override val returnType: KType = typeOf<${(enumEntry.parentDeclaration as KSClassDeclaration).asKtType()}>()
            })
        )
    """
    }

    /**
     * The property name is the entry's simple name unchanged, so RED is exposed as RED.
     */
    fun getPropertyName(entry: KSClassDeclaration): String {
        return entry.simpleName.asString()
    }

}
