/*
 * Runs the real KSP host in-process over sources written to a temporary directory, and returns
 * what the FFI export processor logged and generated. runKsp builds the JVM config with every
 * output under that directory, then makes a fresh provider through ProcessorLoader, executes,
 * reads the generated files and deletes the directory. KspResult then serves the text of one
 * output by file name.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSNode
import org.lorvenor.kotlin.akinterop.annotation.KNExportClass
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files

/** What one KSP run produced: its exit code, the logged errors and the generated files by name. */
class KspResult(val exitCode: KotlinSymbolProcessing.ExitCode, val errors: List<String>, val files: Map<String, String>) {
    /**
     * Throws IllegalStateException naming the known files, so a test failure shows what was
     * generated instead.
     */
    fun file(name: String): String = files[name] ?: error("no generated file '$name' among ${files.keys}")
    val dts: String get() = file("ffi_export.d.ts")
}

/**
 * The jar or class directory the class was loaded from.
 */
private fun locationOf(c: Class<*>) = File(c.protectionDomain.codeSource.location.toURI())

/**
 * Loads the processor's own classes afresh for every run, as a build loads a processor, so state
 * held in its objects (the compact mode's options) starts anew.
 */
private class ProcessorLoader(parent: ClassLoader) :
    URLClassLoader(arrayOf(locationOf(FFIExportProcessorProvider::class.java).toURI().toURL()), parent) {
    override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
        if (!name.startsWith("org.lorvenor.kotlin.akinterop.ksp.")) return super.loadClass(name, resolve)
        // Reusing an already defined class avoids a LinkageError from defining one name twice in
        // this loader.
        findLoadedClass(name) ?: findClass(name)
    }
}

/** Runs the real KSP host with this processor over [sources] (path -> text), options as KSP gets them. */
fun runKsp(sources: Map<String, String>, options: Map<String, String> = emptyMap()): KspResult {
    val dir = Files.createTempDirectory("ksp").toFile()
    val src = File(dir, "src")
    sources.forEach { (path, text) -> File(src, path).apply { parentFile.mkdirs() }.writeText(text) }
    val out = File(dir, "out")
    val config = KSPJvmConfig.Builder().apply {
        moduleName = "test"
        sourceRoots = listOf(src)
        javaSourceRoots = emptyList()
        jdkHome = File(System.getProperty("java.home"))
        jvmTarget = "17"
        languageVersion = "2.2"
        apiVersion = "2.2"
        // Puts the annotation classes and the Kotlin stdlib on the classpath so the test sources
        // resolve.
        libraries = listOf(locationOf(KNExportClass::class.java), locationOf(Unit::class.java))
        processorOptions = options
        projectBaseDir = dir
        outputBaseDir = out
        cachesDir = File(out, "caches")
        classOutputDir = File(out, "classes")
        kotlinOutputDir = File(out, "kotlin")
        javaOutputDir = File(out, "java")
        resourceOutputDir = File(out, "resources")
    }.build()
    val errors = mutableListOf<String>()
    val logger = object : KSPLogger {
        override fun logging(message: String, symbol: KSNode?) {}
        override fun info(message: String, symbol: KSNode?) {}
        override fun warn(message: String, symbol: KSNode?) {}
        // Only errors and exceptions are kept; other levels are dropped.
        override fun error(message: String, symbol: KSNode?) { errors += message }
        override fun exception(e: Throwable) { errors += e.toString() }
    }
    val provider = ProcessorLoader(KspResult::class.java.classLoader)
        .loadClass(FFIExportProcessorProvider::class.java.name)
        .getDeclaredConstructor().newInstance() as SymbolProcessorProvider
    val exit = KotlinSymbolProcessing(config, listOf(provider), logger).execute()
    // Keyed by bare file name, so two outputs with one name in different folders keep only the
    // last one walked.
    val files = out.walkTopDown().filter { it.isFile && !it.startsWith(File(out, "caches")) }
        .associate { it.name to it.readText() }
    // Safe to delete here because every file's text is already read into memory.
    dir.deleteRecursively()
    return KspResult(exit, errors, files)
}
