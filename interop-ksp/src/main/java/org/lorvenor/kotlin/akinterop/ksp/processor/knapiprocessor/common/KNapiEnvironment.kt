/*
 * Holds the SymbolProcessorEnvironment and exposes processor options as lazily read settings.
 * setEnvironment must be called before any lazy value or option helper is first read, since they
 * all go through the lateinit field and throw otherwise. Each lazy value is computed only once, so
 * a later setEnvironment does not change values that were already read. An empty option string is
 * treated as absent.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import org.lorvenor.kotlin.akinterop.ksp.KSP_OPTION_DEBUG_LOGGING
import org.lorvenor.kotlin.akinterop.ksp.KSP_OPTION_ENABLE_AUTO_GENERATE_CONSTRUCTOR
import org.lorvenor.kotlin.akinterop.ksp.KSP_OPTION_GENERATED_PACKAGE
import org.lorvenor.kotlin.akinterop.ksp.KSP_OPTION_SOURCE_PACKAGES
import org.lorvenor.kotlin.akinterop.ksp.KSP_OPTION_TRACE

internal object KNapiEnvironment {
  lateinit var environment: SymbolProcessorEnvironment

  /**
   * The JvmName gives this function its own JVM name; without it, setEnvironment would clash with
   * the generated setter of the public var.
   */
  @JvmName("initEnvironment")
  fun setEnvironment(environment: SymbolProcessorEnvironment) {
    this.environment = environment
  }

  const val annotationFfiPackageName = "org.lorvenor.kotlin.akinterop.annotation"
  val logger: KSPLogger by lazy { environment.logger }
  /**
   * Resolution order is the generated-package option, then knapi.package, then package, and
   * finally the annotation package.
   */
  val packageName by lazy { environment.options[KSP_OPTION_GENERATED_PACKAGE]?.takeIf { it.isNotEmpty() } ?: getOptionValue("knapi.package", "package") ?: annotationFfiPackageName}
  /**
   * Only the exact string true enables this; a missing or empty option means false.
   */
  val enableAutoGenerateConstructor: Boolean by lazy { environment.options[KSP_OPTION_ENABLE_AUTO_GENERATE_CONSTRUCTOR]?.takeIf { it.isNotEmpty() } == "true" }

  const val NAPI_ENV_VAR_NAME = "__napi_env"

  val enable by lazy {
    getStringOption("knapi.enable", "true") == "true"
  }

  val debugLogging by lazy {
    getStringOption(KSP_OPTION_DEBUG_LOGGING, "false") == "true"
  }

  val traceLogging by lazy {
    getStringOption(
      KSP_OPTION_TRACE,
      "false"
    ) == "true"
  }

  val sourcePackages: List<String> by lazy {
    environment.options[KSP_OPTION_SOURCE_PACKAGES].parseListFromString()
  }

  /**
   * Comma-separated items, trimmed, blanks dropped; a missing option gives an empty list.
   */
  private fun String?.parseListFromString(): List<String> =
    this?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

  private fun getStringOption(key: String, defaultValue: String): String {
    return environment.options[key].takeIf { it?.isNotEmpty() == true } ?: defaultValue
  }

  private fun getOptionValue(primaryKey: String, fallbackKey: String): String? {
    return environment.options[primaryKey].takeIf { it?.isNotEmpty() == true }
      ?: environment.options[fallbackKey].takeIf { it?.isNotEmpty() == true }
  }
}
