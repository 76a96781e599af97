/*
 * Declares the two steps the annotation run forwards to: process for each round with its resolver,
 * then finish once.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.symbol.KSAnnotated

interface ProcessGenerationDelegate {
    fun process(resolver: Resolver): List<KSAnnotated>

    fun finish()
}
