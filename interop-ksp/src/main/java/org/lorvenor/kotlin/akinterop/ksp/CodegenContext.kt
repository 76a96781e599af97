/*
 * Bundles the type registries, naming object, output package and logging flags that code
 * generators share; it is a data class, so copy() can vary one field.
 */
package org.lorvenor.kotlin.akinterop.ksp

internal data class CodegenContext(
    val typeRegistry: ExportTypeRegistry,
    val typeScriptRegistry: ExportTypeScriptRegistry,
    val names: GeneratedNames = GeneratedNames,
    val generatedPackage: String = GENERATED_PACKAGE,
    val debugLogging: Boolean = false,
    val traceLogging: Boolean = false,
) {
    companion object {
        /**
         * Builds a fresh context from default registries with both logging flags off.
         */
        fun isolated(generatedPackage: String = GENERATED_PACKAGE): CodegenContext = CodegenContext(
            typeRegistry = TypeMapping.defaultRegistry(),
            typeScriptRegistry = TypeScriptMapping.defaultRegistry(),
            generatedPackage = generatedPackage,
        )
    }
}
