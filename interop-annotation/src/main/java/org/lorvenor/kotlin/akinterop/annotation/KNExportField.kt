package org.lorvenor.kotlin.akinterop.annotation

/**
 * Exports a property to ArkTS under [name] (the Kotlin name when blank). A `var` is writable from
 * ArkTS unless [mutable] is false.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.BINARY)
annotation class KNExportField(val name: String = "", val mutable: Boolean = true)
