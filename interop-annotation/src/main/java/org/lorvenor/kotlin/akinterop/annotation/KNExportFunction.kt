package org.lorvenor.kotlin.akinterop.annotation

/**
 * Exports a function, method or constructor to ArkTS under [name] (the Kotlin name when blank).
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
@Retention(AnnotationRetention.BINARY)
annotation class KNExportFunction(val name: String = "")
