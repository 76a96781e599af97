/*
 * Generator that always returns an empty string, adding no output.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

class KNapiEmptyCodeGen : IKNapiCodeGenerator {
    override fun generate(): String {
        return ""
    }
}
