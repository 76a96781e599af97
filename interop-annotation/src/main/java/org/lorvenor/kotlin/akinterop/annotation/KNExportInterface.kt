package org.lorvenor.kotlin.akinterop.annotation

/**
 * Exports an interface to ArkTS under [name] (the Kotlin name when blank). With [exportAll],
 * every member is exported; otherwise only members that carry an export annotation.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class KNExportInterface(val name: String = "", val exportAll: Boolean = false)
