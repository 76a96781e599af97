/*
 * Fans one KSP round out to several processors in list order, all sharing the same resolver.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated

class KNapiMultipleProcessors(private val processors: List<SymbolProcessor>) : SymbolProcessor {
  override fun process(resolver: Resolver): List<KSAnnotated> {
    val result = mutableListOf<KSAnnotated>()
    processors.forEach {
      // Deferred symbols from every processor are merged, so a symbol deferred by two processors
      // appears twice.
      result.addAll(it.process(resolver))
    }
    return result.toList()
  }

  override fun finish() {
    processors.forEach { it.finish() }
  }
}
