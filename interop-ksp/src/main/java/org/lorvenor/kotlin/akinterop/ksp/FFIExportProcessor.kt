/*
 * Generates bridge code for annotated Kotlin declarations as a KSP symbol processor, or hands each
 * round and the final step to a delegate in COMPACT mode. Otherwise each round classifies the
 * symbols and registers exported classes and interfaces in the shared context's type registries.
 * It then runs five generation passes through one generic loop that fills a per-round store of
 * generated content and per-file exports. If no extraction has failed, it writes one aggregated
 * file per source file. Exports, originating files, the failure flag and per-file registration
 * names live in a ProcessorState that persists across rounds, and finish() uses it to write the
 * registration and declaration files once.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSFile
import com.squareup.kotlinpoet.ksp.writeTo
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.ProcessGenerationDelegate
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.ProcessGenerationRunner

/**
 * KSP SymbolProcessor that processes @KNExport* annotations and generates
 * FFI bridge code for the configured generated package (with per-file aggregated output).
 *
 * Generates one aggregated file per source file: proxy classes + N-API functions for declarations in that file.
 */
internal class FFIExportProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
    private val generationMode: GenerationMode = GenerationMode.DEFAULT,
    processorOptions: Map<String, String> = emptyMap(),
    private val environment: SymbolProcessorEnvironment,
    private val processDelegate: ProcessGenerationDelegate = ProcessGenerationRunner(environment),
    private val debugLogging: Boolean = false,
    private val traceLogging: Boolean = false,
) : SymbolProcessor {

    /**
     * Lives for the whole processor instance, so anything recorded here in one round is still seen
     * by later rounds and by finish().
     */
    private val state = ProcessorState()
    /**
     * Built once: the generated package comes from the KSP option when present, else the default
     * constant, and the logging flags are copied onto that isolated context.
     */
    private val context = CodegenContext.isolated(
        processorOptions[KSP_OPTION_GENERATED_PACKAGE] ?: GENERATED_PACKAGE
    ).copy(
        debugLogging = debugLogging,
        traceLogging = traceLogging
    )

    override fun process(resolver: Resolver): List<KSAnnotated> {
        // COMPACT mode bypasses all of this class's own state, context and generation and returns
        // whatever the delegate defers.
        if (generationMode == GenerationMode.COMPACT) {
            return processDelegate.process(resolver)
        }

        val symbols = classifyExportSymbols(resolver, logger)
        // Runs before any generation pass so the generators, which receive the same context, can
        // already find conversion and TypeScript mappings for exported classes and interfaces.
        registerExportedTypes(symbols)

        // Created fresh each round, so content grouped by file covers only this round's
        // declarations.
        val round = RoundGenerationState()
        generateInterfaceExports(symbols, round)
        generateFunctionExports(symbols, round)
        generateTopLevelPropertyExports(symbols, round)
        generateClassExports(symbols, round)
        generateObjectExports(symbols, round)

        // The flag is read from the persistent state, so a failure in this or any earlier round
        // discards this round's collected content without writing it, while deferred symbols are
        // still returned.
        if (state.hasGenerationFailures) {
            return symbols.deferred
        }

        emitPerFileAggregates(round.contentByFile, round.exportsByFile)
        return symbols.deferred
    }

    /**
     * Interface exports pass no addToFileExports, so they add proxy content to their file but no
     * entry to that file's registration.
     */
    private fun generateInterfaceExports(symbols: ClassifiedSymbols, round: RoundGenerationState) {
        generateExports(
            symbols.interfaces, round,
            extract = { generateInterfaceExport(it, logger, context) },
            record = state.exports.interfaces::add,
            emit = { ifaceDecl, info ->
                val ifacePkg = ifaceDecl.packageName.asString()
                val ifaceName = ifaceDecl.simpleName.asString()
                buildInterfaceProxyContent(ifaceName, ifacePkg, info.methods, context = context)
            }
        )
    }

    private fun generateFunctionExports(symbols: ClassifiedSymbols, round: RoundGenerationState) {
        generateExports(
            symbols.functions, round,
            extract = { generateFunctionExport(it, logger, context) },
            record = state.exports.functions::add,
            addToFileExports = { fileExports, info -> fileExports.functions.add(info) },
            emit = { funcDecl, info -> buildFunctionContent(info, funcDecl.packageName.asString(), context) }
        )
    }

    private fun generateTopLevelPropertyExports(symbols: ClassifiedSymbols, round: RoundGenerationState) {
        generateExports(
            symbols.topLevelProperties, round,
            extract = { generateTopLevelPropertyExport(it, logger, context) },
            record = state.exports.topLevelProperties::add,
            addToFileExports = { fileExports, info -> fileExports.topLevelProperties.add(info) },
            emit = { _, info -> buildTopLevelPropertyContent(info, context) }
        )
    }

    private fun generateClassExports(symbols: ClassifiedSymbols, round: RoundGenerationState) {
        generateExports(
            symbols.regularClasses, round,
            extract = { generateClassExport(it, logger, context) },
            record = state.exports.classes::add,
            addToFileExports = { fileExports, info -> fileExports.classes.add(info) },
            emit = { _, info -> buildClassContent(info, context) }
        )
    }

    private fun generateObjectExports(symbols: ClassifiedSymbols, round: RoundGenerationState) {
        generateExports(
            symbols.objects, round,
            extract = { generateObjectExport(it, logger, context) },
            record = state.exports.objects::add,
            addToFileExports = { fileExports, info -> fileExports.objects.add(info) },
            emit = { _, info -> buildObjectContent(info, context) }
        )
    }

    /**
     * Drives every export kind: extract builds the info or returns null on failure, record stores
     * it in the persistent exports, the optional addToFileExports adds it to the file's
     * registration list, and emit turns it into generated content grouped by source file. The
     * Boolean returned by record is ignored.
     */
    private fun <D : KSDeclaration, I : Any> generateExports(
        declarations: Iterable<D>,
        round: RoundGenerationState,
        extract: (D) -> I?,
        record: (I) -> Boolean,
        addToFileExports: ((PerFileExports, I) -> Unit)? = null,
        emit: (D, I) -> GeneratedContent
    ) {
        for (declaration in declarations) {
            // The file is recorded before extraction, so it counts as an originating file even
            // when that declaration fails.
            state.addOriginatingFile(declaration.containingFile)
            val info = extract(declaration)
            if (info == null) {
                // A failure sets the persistent flag but does not stop the loop, so the remaining
                // declarations are still extracted and can log their own problems.
                state.markFailure()
                continue
            }
            record(info)
            addToFileExports?.let { add ->
                round.fileExports(declaration.containingFile)?.let {
                    add(it, info)
                }
            }
            round.addContent(declaration.containingFile, emit(declaration, info))
        }
    }

    /**
     * For classes, the TypeScript name comes from the class export annotation's custom name.
     * Interfaces fall back to the simple name when the annotation is absent, so interface Foo
     * without one registers as "Foo".
     */
    private fun registerExportedTypes(symbols: ClassifiedSymbols) {
        for (classDecl in symbols.regularClasses) {
            val className = classDecl.simpleName.asString()
            val fullyQualifiedName = classDecl.qualifiedName!!.asString()
            val exportAnnotation = classDecl.findAnnotation(KN_EXPORT_CLASS_FQN)
            val jsName = exportAnnotation!!.extractCustomName(className)

            // Keyed by fully qualified name, so bridges for other declarations that mention this
            // type use the toArkInstance conversion and the generated fromNapi function imported
            // from the generated package.
            context.typeRegistry.register(
                fullyQualifiedName,
                TypeMapping.Conversion(
                    toNapi = "toArkInstance",
                    fromNapi = context.names.classFromNapiFunction(className),
                    importPackage = context.generatedPackage,
                    isGenerated = true
                )
            )
            context.typeScriptRegistry.register(fullyQualifiedName, jsName)
        }

        for (ifaceDecl in symbols.interfaces) {
            val ifaceName = ifaceDecl.simpleName.asString()
            val fullyQualifiedName = ifaceDecl.qualifiedName!!.asString()
            val ifaceAnnotation = ifaceDecl.findAnnotation(KN_EXPORT_INTERFACE_FQN)
            val jsIfaceName = ifaceAnnotation?.extractCustomName(ifaceName) ?: ifaceName

            // Same registration as for classes, but with toArkInterface and the interface-specific
            // fromNapi function name.
            context.typeRegistry.register(
                fullyQualifiedName,
                TypeMapping.Conversion(
                    toNapi = "toArkInterface",
                    fromNapi = context.names.interfaceFromNapiFunction(ifaceName),
                    importPackage = context.generatedPackage,
                    isGenerated = true
                )
            )
            context.typeScriptRegistry.register(fullyQualifiedName, jsIfaceName)
        }
    }

    private fun emitPerFileAggregates(
        contentByFile: Map<KSFile, MutableList<GeneratedContent>>,
        exportsByFile: Map<KSFile, PerFileExports>
    ) {
        // Names are gathered locally and copied into the persistent state only after every file in
        // this round has been written.
        val registrationFuncNames = mutableListOf<String>()
        for ((file, contents) in contentByFile) {
            val registerFuncName = context.names.perFileRegisterFunction(file)
            val fileSpecName = context.names.perFileSpecName(file)
            // Only files that have a PerFileExports entry get a registration function appended and
            // its name recorded.
            exportsByFile[file]?.let {
                val regContent = buildPerFileRegistration(registerFuncName, it.snapshot())
                contents.add(regContent)
                registrationFuncNames.add(registerFuncName)
            }
            val merged = mergeContent(contents)
            val fileSpec = buildAggregatedFileSpec(fileSpecName, merged, context.generatedPackage)
            // Dependencies(false, file) marks the output as non-aggregating and tied only to its
            // own source file, so KSP regenerates it only when that file changes.
            fileSpec.writeTo(codeGenerator, Dependencies(false, file))
        }
        state.perFileRegFuncNames.addAll(registrationFuncNames)
    }

    /**
     * finish runs once after all rounds, so the files it writes see the exports and per-file
     * registration names from every round.
     */
    override fun finish() {
        if (generationMode == GenerationMode.COMPACT) {
            processDelegate.finish()
            return
        }

        // Any failure in any round suppresses both final files, just as it suppresses per-file
        // output.
        if (state.hasGenerationFailures) {
            return
        }

        // With nothing exported, no registration or declaration file is written at all.
        if (state.hasAnyExports()) {
            val exports = state.exports.snapshot()

            // Receives the per-file registration function names gathered across all rounds,
            // together with every originating file as inputs.
            writeRegistrationFile(
                codeGenerator,
                exports,
                state.originatingFiles,
                state.perFileRegFuncNames,
                context.generatedPackage
            )
            writeDeclarationFile(
                codeGenerator,
                logger,
                exports,
                state.originatingFiles,
                context.typeScriptRegistry
            )
        }
    }
}
