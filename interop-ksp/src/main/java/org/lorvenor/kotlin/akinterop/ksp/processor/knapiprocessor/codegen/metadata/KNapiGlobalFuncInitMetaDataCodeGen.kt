/*
 * Builds the source of a generated `initGlobalFuncMetaData()` function whose body is the
 * registration code of every global-function codegen joined together, with trailing whitespace
 * trimmed.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator

class KNapiGlobalFuncInitMetaDataCodeGen(
    private val codegens: List<KNapiGlobalFunctionMetaDataCodeGen>
) : IKNapiCodeGenerator {
    override fun generate(): String {
        return """
        |fun initGlobalFuncMetaData() {
        |    ${codegens.joinToString("") { it.generate() }.trimEnd()}
        |}
        """.trimMargin()
    }
}
