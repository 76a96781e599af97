package org.lorvenor.kotlin.akinterop.annotation

/**
 * Declares a type alias in the generated ArkTS declarations.
 */
@Target(AnnotationTarget.TYPEALIAS)
@Retention(AnnotationRetention.BINARY)
annotation class KNExportTypeAlias
