package org.lorvenor.kotlin.akinterop.ksp

/**
 * Represents a type reference in the export metadata.
 * 
 * Carries complete type structure information including:
 * - FQN (Fully Qualified Name)
 * - Nullability
 * - Type arguments (for generic types)
 * - ArkProxy markers (from KSP type resolution)
 */
data class ExportType(
    val fqn: String,
    val nullable: Boolean = false,
    val arguments: List<ExportType> = emptyList(),
    val isArkProxy: Boolean = false
)
