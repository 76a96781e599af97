/*
 * Contract for objects that assemble and return a configured KSP SymbolProcessor.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.processing.SymbolProcessor

interface IKNapiProcessorBuilder {
    fun build(): SymbolProcessor
}
