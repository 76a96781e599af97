/*
 * Emits a top-level initClassMetaData() that registers one new instance of each named creator
 * class with KSPClassCreatorRegister, or emptyList() when there are none.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator

class KNapiClassMetaDataInitCodeGen(private val classes: List<String>): IKNapiCodeGenerator {

    override fun generate(): String {
        return """
        |  
        |fun initClassMetaData() {
        |    KSPClassCreatorRegister.register(${getSubClasses()})
        |}
        |
        """.trimMargin()
    }

    /**
     * Given A and B, joinToString gives A(),B and the trailing () completes listOf(A(),B()).
     */
    private fun getSubClasses(): String {
        return if(classes.isEmpty()) {
            "emptyList()"
        } else {
            "listOf(${classes.joinToString("(),")}())"
        }
    }
}
