/*
 * Supplies the built-in Kotlin-to-TypeScript type names, keyed by fully qualified Kotlin name.
 */
package org.lorvenor.kotlin.akinterop.ksp

object TypeScriptMapping {
    private fun defaultTypes(): Map<String, String> = mapOf(
        "kotlin.Int" to "number",
        "kotlin.UInt" to "number",
        "kotlin.Long" to "bigint",
        "kotlin.Float" to "number",
        "kotlin.Double" to "number",
        "kotlin.Boolean" to "boolean",
        "kotlin.String" to "string",
        "kotlin.Unit" to "void"
    )

    /**
     * Each call builds a new mutable map, so each registry gets its own table.
     */
    fun defaultRegistry(): ExportTypeScriptRegistry =
        ExportTypeScriptRegistry(defaultTypes().toMutableMap())
}
