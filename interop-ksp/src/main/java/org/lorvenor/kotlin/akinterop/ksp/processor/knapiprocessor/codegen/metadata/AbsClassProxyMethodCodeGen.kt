/*
 * Builds the override for one member function of an abstract-class proxy. An abstract function
 * gets a body that forwards the call through ArkProxyInvokerContext on this.ref, under the
 * function's export name. The body passes an argument lambda and a result converter, then casts
 * the result to the declared return type. A concrete function produces an empty string.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiConverterRepository
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.buildArgsLambda
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.toKtFunction
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isSuspend

class AbsClassProxyMethodCodeGen(
    val clazz: KSClassDeclaration,
    val func: KSFunctionDeclaration
) : IKNapiCodeGenerator {
    override fun generate(): String {
        // This suspend modifier must match the choice of invokeSuspend in the generated body.
        val prefixFun = if (func.isSuspend()) "override suspend fun" else "override fun"
        if (func.isAbstract) {
            return """
        |   $prefixFun ${func.toKtFunction()} {
        |       ${generateAbstractFunction().trimEnd()}
        |   }
        """
        }
        // A non-abstract function emits no override, so the superclass implementation stays in
        // use.
        return ""
    }

    private fun generateAbstractFunction(): String {
        val methodName = func.exportName()
        // The return type is rendered with the type-parameter names, so a generic return such as T
        // stays T in the cast.
        val returnType = func.returnType?.asKtType(func.typeParameters.map { it.simpleName.asString() })
        // A kotlin.Unit return drops the return keyword so the call is a plain statement.
        val returnPrefix = if (returnType == "kotlin.Unit") "" else "return "
        val invokeFunName = if (func.isSuspend()) "invokeSuspend" else "invoke"
        val argsLambda = func.buildArgsLambda()

        // A generic function gets a converter built at run time from typeOf of the return type,
        // rendered without type-parameter names. Any other function takes its converter expression
        // from the repository. A missing return type counts as kotlin.Unit.
        val returnConverterExpr = if (func.typeParameters.isNotEmpty()) {
            val erasedReturnType = func.returnType?.asKtType() ?: "kotlin.Unit"
            "createJS2KTConverter(typeOf<${erasedReturnType}>())"
        } else {
            val repoType = func.returnType?.asKtType() ?: "kotlin.Unit"
            KNapiConverterRepository.returnConverterExpr(repoType)
        }

        val invokeCode =
            "ArkProxyInvokerContext.$invokeFunName(this.ref, \"${methodName}\", $argsLambda, $returnConverterExpr) as $returnType"
        return returnPrefix + invokeCode
    }
}
