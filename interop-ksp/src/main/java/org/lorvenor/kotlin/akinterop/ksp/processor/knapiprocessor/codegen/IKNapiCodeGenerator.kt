/*
 * Common contract: each generator returns its generated source text.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

interface IKNapiCodeGenerator {
    fun generate() : String
}
