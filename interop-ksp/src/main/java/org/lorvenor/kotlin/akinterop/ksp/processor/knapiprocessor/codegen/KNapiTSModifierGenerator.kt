/*
 * Collects modifier keywords in insertion order and joins them, each followed by one space; for
 * example, abstract then static gives "abstract static ". Empty strings are dropped.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

class KNapiTSModifierGenerator() : IKNapiCodeGenerator {
    private val modifiers: MutableList<String> = mutableListOf()

    fun addModifier(modifier: String): KNapiTSModifierGenerator{
        if (modifier.isNotEmpty()){
            modifiers.add(modifier)
        }

        return this
    }

    override fun generate() : String {
        if (modifiers.isEmpty()){
            return ""
        }

        return modifiers.fold("") { acc, str -> "$acc$str " }
    }
}
