package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

internal object KNapiTsCodeGen: IKNapiCodeGenerator {
    private val codegens = mutableListOf<IKNapiCodeGenerator>()
    override fun generate(): String {
        // Pieces are joined in the order they were registered, then one trimMargin strips '|'
        // margins across the whole text.
        return codegens.joinToString("") {
            it.generate()
        }.trimMargin()
    }

    fun addCodeGen(codegen: IKNapiCodeGenerator) {
        codegens.add(codegen)
    }

}
