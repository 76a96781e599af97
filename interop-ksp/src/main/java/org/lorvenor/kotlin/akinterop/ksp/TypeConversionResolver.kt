package org.lorvenor.kotlin.akinterop.ksp

/**
 * Tells which Kotlin types are supported and how they are converted.
 */
interface TypeConversionResolver {
    /**
     * Both lookups take the fully qualified type name.
     */
    fun isSupported(qualifiedName: String): Boolean
    fun getConversion(qualifiedName: String): TypeMapping.Conversion?
    fun supportedTypeNames(): Set<String>
}
