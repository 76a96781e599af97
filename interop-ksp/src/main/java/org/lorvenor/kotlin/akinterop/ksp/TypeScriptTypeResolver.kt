/*
 * Contract for mapping Kotlin types, by fully qualified name or ExportType, to TypeScript names.
 */
package org.lorvenor.kotlin.akinterop.ksp

interface TypeScriptTypeResolver {
    fun getTypeScriptType(kotlinFqn: String): String?

    fun resolveTypeScriptType(type: ExportType): String

    fun isSupported(kotlinFqn: String): Boolean
}
