package org.lorvenor.kotlin.akinterop.ksp

/**
 * Package of generated code; separate from KSP_OPTION_GENERATED_PACKAGE, which is an option key,
 * not a package name.
 */
internal const val GENERATED_PACKAGE: String = "org.lorvenor.kotlin.akinterop.generated"

/**
 * Code generation mode.
 */
internal const val KSP_OPTION_GENERATION_MODE: String = "akinterop.generationMode"

/**
 * Enable debug-level logging for KSP processing.
 */
internal const val KSP_OPTION_DEBUG_LOGGING: String = "akinterop.debugLogging"

/**
 * Enable trace-level logging (very detailed) for KSP processing.
 */
internal const val KSP_OPTION_TRACE: String = "akinterop.trace"

// ==================== Option Keys ====================

/**
 * Target package for generated files.
 */
internal const val KSP_OPTION_GENERATED_PACKAGE: String = "akinterop.generatedPackage"

/**
 * Source packages to include for annotated sources.
 * Format: comma-separated list of Kotlin package names or FQNs.
 */
internal const val KSP_OPTION_SOURCE_PACKAGES: String = "akinterop.sourcePackages"

/**
 * Enable auto-generate constructor wrappers when exported classes have a default constructor.
 */
internal const val KSP_OPTION_ENABLE_AUTO_GENERATE_CONSTRUCTOR: String = "akinterop.enableAutoGenerateConstructor"

// ==================== Annotation FQNs ====================

internal const val KN_EXPORT_CLASS_FQN: String = "org.lorvenor.kotlin.akinterop.annotation.KNExportClass"
/**
 * These are plain strings, so renaming or moving an annotation class does not update them; each
 * must match the annotation's qualified name exactly.
 */
internal const val KN_EXPORT_FUNCTION_FQN: String = "org.lorvenor.kotlin.akinterop.annotation.KNExportFunction"
internal const val KN_EXPORT_FIELD_FQN: String = "org.lorvenor.kotlin.akinterop.annotation.KNExportField"
internal const val KN_EXPORT_INTERFACE_FQN: String = "org.lorvenor.kotlin.akinterop.annotation.KNExportInterface"
internal const val KN_HIDE_FQN: String = "org.lorvenor.kotlin.akinterop.annotation.KNHide"

// ==================== Generated Wrapper Prefixes ====================

/** Prefix for exported function wrapper functions */
internal const val WRAPPER_PREFIX: String = "ffiExport_"

/** Prefix for reverse proxy wrapper functions */
internal const val REVERSE_PROXY_PREFIX: String = "ffiReverseProxy_"

/** Suffix for constructor wrapper functions */
internal const val CONSTRUCTOR_WRAPPER_SUFFIX: String = "_constructor"
