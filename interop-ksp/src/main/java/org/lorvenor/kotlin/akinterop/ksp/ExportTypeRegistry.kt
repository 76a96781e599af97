/*
 * Answers type-support queries from a caller-supplied mutable map of qualified names to
 * conversions, and treats kotlin.Unit as always supported.
 */
package org.lorvenor.kotlin.akinterop.ksp

class ExportTypeRegistry(
    private val registry: MutableMap<String, TypeMapping.Conversion>
) : TypeConversionResolver {

    override fun isSupported(qualifiedName: String): Boolean = registry.containsKey(qualifiedName) ||
        qualifiedName == "kotlin.Unit"

    /**
     * Returns null for kotlin.Unit unless it was registered, even though isSupported reports it as
     * supported.
     */
    override fun getConversion(qualifiedName: String): TypeMapping.Conversion? = registry[qualifiedName]

    override fun supportedTypeNames(): Set<String> = registry.keys + "kotlin.Unit"

    fun register(qualifiedName: String, conversion: TypeMapping.Conversion) {
        // Replaces any earlier conversion for the same name, and this also changes the caller's
        // map.
        registry[qualifiedName] = conversion
    }
}
