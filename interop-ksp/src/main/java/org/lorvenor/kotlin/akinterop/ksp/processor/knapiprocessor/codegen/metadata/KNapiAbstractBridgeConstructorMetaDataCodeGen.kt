/*
 * Emits a snippet that registers a constructor entry on a clazz object at run time, so the interop
 * layer can build an instance of an abstract class through the class named by
 * abstractImplClassName.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.abstractImplClassName

internal class KNapiAbstractBridgeConstructorMetaDataCodeGen(
    private val clazz: KSClassDeclaration,
    private val func: KSFunctionDeclaration
): IKNapiCodeGenerator, IKNapiFunctionNData {
    override fun generate(): String {
        // The entry name carries only the arity, so a two-parameter constructor is registered as
        // Constructor2, and the same type list feeds both the argument rendering and the KType
        // array so the two stay in step.
        val params = func.parameters.map { it.type }
        return """
        clazz.addMethod(
            KSPMethod("Constructor${params.size}", KSPFunctionType.Constructor, object : KNapiInvokable {
                override fun invoke(vararg params: Any?): Any? {
                    return ${abstractImplClassName(clazz.simpleName.asString())}(${getFunctionNParamsWithType(params)})
                }
                
                override val params: Array<KType>
                    get() = arrayOf(${getFunctionNParamsKType(params)})
                
                override val returnType: KType = typeOf<${clazz.asKtType()}>()
            })
        )
        """
    }
}
