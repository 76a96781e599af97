/*
 * Opens output streams through the KSP CodeGenerator taken from KNapiEnvironment when this object
 * is first used, so the environment must be set before that. Callers write to and close each
 * returned stream.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import java.io.OutputStream
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment

object KNapiFileGenerator {
    fun createKtFile(fileName: String): OutputStream {
        // The name gets a KNapiGenerated_ prefix, so "Index" becomes KNapiGenerated_Index.kt in
        // the configured package.
        return createFile(KNapiEnvironment.packageName, "KNapiGenerated_${fileName}", "kt")
    }
    fun createFile(packageName: String, fileName: String, extensionName: String = "kt"): OutputStream {
        return codeGenerator.createNewFile(Dependencies(false), packageName, fileName, extensionName)
    }

    private val codeGenerator: CodeGenerator = KNapiEnvironment.environment.codeGenerator
}
