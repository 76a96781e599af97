package org.lorvenor.kotlin.akinterop.annotation

/**
 * Keeps a declaration out of the ArkTS exports, also under `exportAll`.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.TYPEALIAS,
)
@Retention(AnnotationRetention.BINARY)
annotation class KNHide
