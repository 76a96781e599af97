/*
 * Maps the processor option string to a generation mode, ignoring case and surrounding whitespace.
 * A missing or blank value gives DEFAULT, and an unrecognised value fails.
 */
package org.lorvenor.kotlin.akinterop.ksp

internal enum class GenerationMode(val optionValue: String) {
    DEFAULT("default"),
    COMPACT("compact");

    companion object {
        fun fromOption(value: String?): GenerationMode {
            val normalized = value?.trim()?.lowercase().orEmpty()
            if (normalized.isEmpty()) {
                return DEFAULT
            }

            // " Compact " normalises to "compact" and matches COMPACT; error throws
            // IllegalStateException and quotes the raw value.
            return entries.firstOrNull { it.optionValue == normalized }
                ?: error(
                    "Unsupported AKInterop generation mode '$value'. " +
                        "Expected one of: default, compact."
                )
        }
    }
}
