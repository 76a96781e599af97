/*
 * Pairs each enum constant with an annotation simple name, held in `type`.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common

enum class KNapiAnnotation(val type: String) {
  EXPORT_CLASS("KNExportClass"),
  EXPORT_INTERFACE("KNExportInterface"),
  EXPORT_TYPEALIAS("KNExportTypeAlias"),
  EXPORT_FUNCTION("KNExportFunction"),
  EXPORT_FIELD("KNExportField"),
  HIDE("KNHide")
}
