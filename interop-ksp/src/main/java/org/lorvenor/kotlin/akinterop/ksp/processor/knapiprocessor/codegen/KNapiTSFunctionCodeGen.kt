/*
 * Renders a function as a TypeScript method signature with an optional doc comment. Subclasses
 * supply a prefix through modifier, which is placed before the name, the parameters and the return
 * type.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

open class KNapiTSFunctionCodeGen(
    val func: KSFunctionDeclaration
) : IKNapiCodeGenerator {
    override fun generate(): String {
        val docString = if (func.docString != null) "/**${func.docString}*/".trimMargin() else ""

        return """
        |
        |$docString
        |        ${modifier() + method().trimStart()}
        |
        """.trimMargin()
    }

    /**
     * Empty by default, so plain methods get no prefix.
     */
    open fun modifier(): String {
        return ""
    }

    private fun method(): String {

        val retType = func.toJSReturnType()

        return """
        ${func.exportName()}(${func.toCallJSParams()}): $retType
        """
    }
}
