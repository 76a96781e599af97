/*
 * Emits a snippet that registers a constructor entry on a clazz object at run time; its invoker
 * calls the class's own constructor by its Kotlin type name and reports that same type as the
 * return type.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType

internal class KNapiClassConstructorMetaDataCodeGen(
    private val clazz: KSClassDeclaration,
    private val func: KSFunctionDeclaration
): IKNapiCodeGenerator, IKNapiFunctionNData {
    override fun generate(): String {
        // Only the parameter count names the entry, so a one-argument constructor becomes
        // Constructor1, and this one type list drives both the argument list and the KType array.
        val params = func.parameters.map { it.type }
        return """
        clazz.addMethod(
            KSPMethod("Constructor${params.size}", KSPFunctionType.Constructor, object : KNapiInvokable {
                override fun invoke(vararg params: Any?): Any? {
                    return ${getClazzName()}(${getFunctionNParamsWithType(params)})
                }
                
                override val params: Array<KType>
                    get() = arrayOf(${getFunctionNParamsKType(params)})
                
                override val returnType: KType = typeOf<${getClazzName()}>()
            })
        )
        """
    }

    private fun getClazzName(): String {
        return clazz.asKtType()
    }
}
