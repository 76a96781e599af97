/*
 * Builds the header of a generated Kotlin source file: file-level opt-in and warning suppression,
 * the package line from KNapiEnvironment, a fixed set of imports, and the optional debug and trace
 * logger imports.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment

object KNapiImportsGenerator : IKNapiCodeGenerator {
    override fun generate(): String {
        //imports
        var imports = ""
        // Each source package becomes its own wildcard import line; an empty set adds nothing.
        for (sourcePackage in KNapiEnvironment.sourcePackages){
            imports += "import " + sourcePackage + ".* \n"
        }

        // trimMargin strips each line up to its leading bar, so the logger and package imports
        // land flush left.
        return """
        |@file:OptIn(ExperimentalForeignApi::class, ExperimentalNativeApi::class)
        |@file:Suppress("warnings")
        |package ${KNapiEnvironment.packageName}
        |
        |import kotlinx.cinterop.*
        |import kotlin.native.*
        |import platform.ArkTS.ArkTS_Napi_NativeModule.*
        |import org.lorvenor.kotlin.akinterop.generate.*
        |import org.lorvenor.kotlin.akinterop.napi.*
        |import org.lorvenor.kotlin.akinterop.types.*
        |import kotlin.experimental.*
        |import kotlin.reflect.*
        |import kotlinx.coroutines.*
        |import platform.posix.*
        |import kotlin.native.ref.*
        |${if (KNapiEnvironment.debugLogging) "import org.lorvenor.kotlin.akinterop.debug.FFIDebugLogger\n" else ""}${if (KNapiEnvironment.traceLogging) "import org.lorvenor.kotlin.akinterop.debug.FFIPerfTracer\n" else ""}$imports
        |
        """.trimMargin()
    }
}
