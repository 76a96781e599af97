/*
 * Writes one generated bridge source file into a fixed generated package for each source file in
 * the map, filling it with the text produced for that file's bridge models. Each output is
 * registered as aggregating and depends on its own source file.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.symbol.KSFile
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeAbstractClassModel
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeCodeGen
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.buildBridgeFileContent

/**
 * Emits one bridge file per source file holding abstract-class bridge models.
 * Source files whose generated body is blank are skipped.
 */
fun writePerFileBridgeFiles(
    codeGenerator: CodeGenerator,
    modelsByFile: Map<KSFile, List<BridgeAbstractClassModel>>,
) {
    modelsByFile.forEach { (srcFile, models) ->
        val body = BridgeCodeGen.generateFile(models)
        // A blank body means nothing to emit, so this source file gets no output file and the loop
        // moves on.
        if (body.isBlank()) return@forEach
        // The output name is derived from the source file, which keeps names distinct when each
        // source file appears once as a map key.
        val fileName = GeneratedNames.perFileBridgeSpecName(srcFile)
        val content = buildBridgeFileContent(fileName, models, body)
        codeGenerator.createNewFile(
            dependencies = Dependencies(true, srcFile),
            packageName = "org.lorvenor.kotlin.akinterop.generated",
            fileName = fileName,
        ).bufferedWriter().use { it.write(content) }
    }
}
