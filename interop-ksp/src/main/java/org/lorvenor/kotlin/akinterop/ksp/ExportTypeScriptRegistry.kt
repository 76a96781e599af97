package org.lorvenor.kotlin.akinterop.ksp

/**
 * TypeScript type mapping registry for export types.
 * 
 * This class manages the mapping from Kotlin FQNs to TypeScript types.
 */
class ExportTypeScriptRegistry(
    private val registry: MutableMap<String, String>
) : TypeScriptTypeResolver {

    /**
     * Gets the TypeScript type for a Kotlin FQN.
     * Returns null if the type is not registered.
     */
    override fun getTypeScriptType(kotlinFqn: String): String? = registry[kotlinFqn]

    /**
     * Resolves a TypeScript type with nested generic argument support.
     *
     * Collection types are resolved recursively, preserving nullability of
     * element types; ArkProxy types map to ESObject.
     */
    override fun resolveTypeScriptType(type: ExportType): String {
        // A registered mapping wins over the collection and proxy handling below, so registering a
        // collection FQN replaces its Array<...> form.
        registry[type.fqn]?.let { return it }
        
        if (CollectionCodegen.isCollection(type.fqn)) {
            // Only the first type argument is used; a collection with none becomes Array<any>.
            val elementType = type.arguments.firstOrNull()
            val elementTs = if (elementType != null) {
                val element = resolveTypeScriptType(elementType)
                // With kotlin.String registered as string, List<String?> gives Array<string |
                // undefined>.
                if (elementType.nullable) "$element | undefined" else element
            } else {
                "any"
            }
            return "Array<$elementTs>"
        }
        
        // Checked after collections, so List<@KNArkProxy X> gives Array<ESObject>.
        if (type.isArkProxy) {
            return "ESObject"
        }
        
        // Unknown types fall back to any rather than failing.
        return "any"
    }

    /**
     * Checks if a type mapping is supported.
     */
    override fun isSupported(kotlinFqn: String): Boolean = registry.containsKey(kotlinFqn)

    /**
     * Registers a TypeScript type for a Kotlin FQN.
     */
    fun register(kotlinFqn: String, tsType: String) {
        // Overwrites any existing mapping; this writes into the map the caller passed in.
        registry[kotlinFqn] = tsType
    }
}
