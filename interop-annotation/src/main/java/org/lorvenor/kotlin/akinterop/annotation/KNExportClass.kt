package org.lorvenor.kotlin.akinterop.annotation

/**
 * Exports a class or object to ArkTS under [name] (the Kotlin name when blank). With [exportAll],
 * every public member is exported; otherwise only members that carry an export annotation.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class KNExportClass(val name: String = "", val exportAll: Boolean = false)
