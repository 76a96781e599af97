/*
 * Checks the default generation mode: each test compiles a small demo source through runKsp and
 * matches fragments of the per-source export file, the shared FFIRegister.kt and the d.ts text.
 * Unlike the compact tests, run asserts nothing, so the rejection tests can inspect errors and
 * exit codes, while ok adds the success checks for passing cases. Output names follow the source
 * path, so demo/Api.kt yields FFIExports_Demo_Api.kt and a registerDemoApiExports call.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.impl.KotlinSymbolProcessing.ExitCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The default generation mode, run by the real KSP host over small sources. */
class DefaultModeTest {
    /**
     * Only the body is trimmed; the fixed two-line header is prepended after that.
     */
    private fun source(body: String) = "package demo\nimport org.lorvenor.kotlin.akinterop.annotation.*\n" + body.trimIndent()

    private fun run(body: String, options: Map<String, String> = emptyMap()) =
        runKsp(mapOf("demo/Api.kt" to source(body)), options)

    private fun ok(body: String, options: Map<String, String> = emptyMap()) = run(body, options).also {
        assertEquals(emptyList<String>(), it.errors)
        assertEquals(ExitCode.OK, it.exitCode)
    }

    private fun assertContains(text: String, vararg parts: String) =
        parts.forEach { assertTrue(text.contains(it), "missing <$it> in:\n$text") }

    @Test
    fun `top-level functions get wrappers, registration and d_ts declarations`() {
        // Covers a trailing default, a renamed function, a nullable String parameter and a suspend
        // function.
        val r = ok("""
            @KNExportFunction fun add(a: Int, b: Int = 2): Int = a + b
            @KNExportFunction(name = "sumAll") fun sum(values: List<Int>): Int = values.sum()
            @KNExportFunction fun greet(name: String?): String = "hi"
            @KNExportFunction suspend fun answer(): Int = 42
        """)
        val kt = r.file("FFIExports_Demo_Api.kt")
        // Each wrapper returns null at once when no env is given, and a nullable parameter maps
        // null or undefined to Kotlin null before converting to a string.
        assertContains(kt,
            "public fun ffiExport_add(env: napi_env?, info: napi_callback_info?): napi_value?",
            "val theEnv = env ?: return null",
            "\"sumAll\" to staticCFunction(::ffiExport_sum)",
            "suspendToPromise(theEnv, \"answer\"",
            "val p0 = if (a0.isNullOrUndefined(theEnv)) null else a0.toKString(theEnv)")
        // In this mode both a defaulted and a nullable parameter are optional in the d.ts, and a
        // suspend result becomes a Promise.
        assertContains(r.dts,
            "export function add(a: number, b?: number): number;",
            "export function sumAll(values: Array<number>): number;",
            "export function greet(name?: string): string;",
            "export function answer(): Promise<number>;")
        assertContains(r.file("FFIRegister.kt"), "registerDemoApiExports(env, exports)")
    }

    @Test
    fun `trailing defaults dispatch on the argument count`() {
        // One required and two defaulted parameters: argc >= 3 passes all three, argc >= 2 passes
        // a and b, and the last branch passes only a so b and c take their Kotlin defaults; the
        // error message names the accepted range 1-3.
        val kt = ok("@KNExportFunction fun add(a: Int, b: Int = 2, c: Int = 3): Int = a + b + c")
            .file("FFIExports_Demo_Api.kt")
        assertContains(kt,
            "throw IllegalArgumentException(\"expected 1-3 argument(s), got \" + argc)",
            "argc >= 3 -> {", "add(a = p0, b = p1, c = p2)",
            "argc >= 2 -> {", "add(a = p0, b = p1)",
            "add(a = p0)")
    }

    @Test
    fun `top-level properties get a getter, a setter for vars, and const or let`() {
        // A val, a renamed var, and a var with mutable = false that must get no setter and be
        // declared const.
        val r = ok("""
            @KNExportField val appName: String = "demo"
            @KNExportField(name = "clicks") var clickCount: Int = 0
            @KNExportField(mutable = false) var locked: Int = 0
        """)
        val kt = r.file("FFIExports_Demo_Api.kt")
        // The property is defined under its export name clicks while the wrappers keep the Kotlin
        // name clickCount; a missing setter is passed as null.
        assertContains(kt,
            "definePropertyOnObject(env, exports, \"appName\", staticCFunction(::ffiExport_get_appName), null)",
            "definePropertyOnObject(env, exports, \"clicks\", staticCFunction(::ffiExport_get_clickCount), staticCFunction(::ffiExport_set_clickCount))",
            "demo.clickCount = p0")
        assertFalse(kt.contains("ffiExport_set_locked"))
        assertContains(r.dts, "export const appName: string;", "export let clicks: number;", "export const locked: number;")
    }

    @Test
    fun `classes export constructor, members, statics, parent class and conversions`() {
        // Dog extends Animal though declared first, Animal's companion holds static members, and
        // Counter uses exportAll with a defaulted constructor parameter and a KNHide method.
        val r = ok("""
            @KNExportClass(name = "Dog") class Puppy(name: String) : Animal(name) {
                @KNExportFunction override fun speak(): String = "Woof"
            }
            @KNExportClass open class Animal(val name: String) {
                @KNExportField var age: Int = 0
                @KNExportFunction open fun speak(): String = "..."
                fun notExported(): Int = 0
                companion object {
                    @KNExportFunction fun create(name: String): Animal = Animal(name)
                    @KNExportField val kingdom: String = "Animalia"
                }
            }
            @KNExportClass(exportAll = true) class Counter(var start: Int = 0) {
                fun increment(): Int = ++start
                @KNHide fun reset() { start = 0 }
            }
        """)
        val kt = r.file("FFIExports_Demo_Api.kt")
        assertContains(kt,
            "public fun ffiExport_Animal_constructor(",
            "\"speak\" to staticCFunction(::ffiExport_Animal_speak)",
            "FFIPropertyDescriptor(\"age\", staticCFunction(::ffiExport_Animal_get_age), staticCFunction(::ffiExport_Animal_set_age))",
            "\"create\" to staticCFunction(::ffiExport_Animal_static_create)",
            "FFIPropertyDescriptor(\"kingdom\", staticCFunction(::ffiExport_Animal_static_get_kingdom), null)",
            "public fun Animal.toArkInstance(env: napi_env): napi_value",
            "public fun napi_value.toKAnimal(env: napi_env): Animal",
            "FFIConstructorRegistry.registerJsClassName(\"demo.Puppy\", \"Dog\")",
            "\"increment\" to staticCFunction(::ffiExport_Counter_increment)",
            // With every constructor parameter defaulted and none passed, the call has no arguments.
            "val instance = Counter()")
        assertFalse(kt.contains("notExported") || kt.contains("reset"))
        // The parent is registered before its subclass, although declared after it.
        assertTrue(kt.indexOf("val _ctor_Animal") < kt.indexOf("val _ctor_Dog"))
        // Inheritance is wired in FFIRegister with constructor variables named after the export
        // name Dog and the parent Animal.
        assertContains(r.file("FFIRegister.kt"), "setupInheritance(env, _childCtor_Dog_Animal, _parentCtor_Dog_Animal)")
        // Companion members become static, the val kingdom becomes readonly, and the defaulted
        // start becomes optional.
        assertContains(r.dts,
            "export class Animal {", "  constructor(name: string);", "  age: number;",
            "  static readonly kingdom: string;", "  static create(name: string): Animal;",
            "export class Dog extends Animal {",
            "export class Counter {", "  constructor(start?: number);", "  increment(): number;")
    }

    @Test
    fun `objects export their members on one object`() {
        val r = ok("""
            @KNExportClass object Registry {
                @KNExportFunction fun count(): Int = 1
                @KNExportField val label: String = "zoo"
            }
        """)
        // An object becomes one ArkObject with its functions defined on it, which is then set on
        // exports under the object's name.
        assertContains(r.file("FFIExports_Demo_Api.kt"),
            "val _obj_Registry = createArkObject(env)",
            "defineFunctionToExport(env, _obj_Registry, \"count\", staticCFunction(::ffiExport_Registry_count))",
            "exports.setNamedProperty(env, \"Registry\", _obj_Registry)")
        assertContains(r.dts, "export const Registry: {", "  readonly label: string;", "  count(): number;")
    }

    @Test
    fun `interfaces get a forward and a reverse proxy`() {
        // subscribe both receives and returns the interface, so both proxy directions are needed.
        val r = ok("""
            @KNExportInterface(name = "Listener") interface EventListener {
                @KNExportFunction(name = "handle") fun onEvent(name: String): Int
            }
            @KNExportFunction fun subscribe(listener: EventListener): EventListener = listener
        """)
        // The forward proxy turns a napi_value into a Kotlin EventListener, and the reverse proxy
        // wraps a Kotlin implementation as a napi_value; subscribe's result goes through
        // toArkInterface.
        assertContains(r.file("FFIExports_Demo_Api.kt"),
            "public class FFIProxy_EventListener(",
            "public fun napi_value.toFFIProxy_EventListener(env: napi_env): EventListener",
            "public fun ffiReverseProxy_EventListener(env: napi_env, `impl`: EventListener): napi_value",
            "\"handle\"",
            "subscribe(p0).toArkInterface(theEnv)")
        assertContains(r.dts, "export interface Listener {", "  handle(name: string): number;",
            "export function subscribe(listener: Listener): Listener;")
    }

    @Test
    fun `one file per source file, KNHide, and the generated package option`() {
        // Two sources in different packages each get their own export file named from the path,
        // and FFIRegister.kt lands in the generated package option.
        val r = runKsp(mapOf(
            "a/One.kt" to "package a\nimport org.lorvenor.kotlin.akinterop.annotation.*\n@KNExportFunction fun one(): Int = 1\n@KNExportFunction @KNHide fun hidden(): Int = 0",
            "b/Two.kt" to "package b\nimport org.lorvenor.kotlin.akinterop.annotation.*\n@KNExportFunction fun two(): Int = 2",
        ), mapOf("akinterop.generatedPackage" to "com.example.gen"))
        assertEquals(ExitCode.OK, r.exitCode)
        // The d.ts is one file for all sources.
        assertEquals(setOf("FFIExports_A_One.kt", "FFIExports_B_Two.kt", "FFIRegister.kt", "ffi_export.d.ts"), r.files.keys)
        assertContains(r.file("FFIRegister.kt"), "package com.example.gen", "registerAOneExports(env, exports)", "registerBTwoExports(env, exports)")
        assertFalse(r.dts.contains("hidden") || r.file("FFIExports_A_One.kt").contains("hidden"))
    }

    @Test
    fun `debug and trace options wrap the calls`() {
        // Here the options are checked only through the debug logger and perf tracer imports they
        // add.
        val kt = ok("@KNExportFunction fun one(): Int = 1", mapOf("akinterop.debugLogging" to "true", "akinterop.trace" to "true"))
            .file("FFIExports_Demo_Api.kt")
        assertContains(kt, "import org.lorvenor.kotlin.akinterop.debug.FFIDebugLogger", "import org.lorvenor.kotlin.akinterop.debug.FFIPerfTracer")
    }

    @Test
    fun `rejected shapes are reported and stop all output`() {
        // Each class is rejected, and although fine is valid, no file is written for it either.
        val r = run("""
            @KNExportClass data class Point(val x: Int)
            @KNExportClass enum class Color { RED }
            @KNExportClass sealed class Shape
            @KNExportClass abstract class Base
            @KNExportClass class Pair2(val a: Int = 1, val b: Int)
            @KNExportFunction fun fine(): Int = 1
        """)
        assertEquals(ExitCode.PROCESSING_ERROR, r.exitCode)
        // Both lists are sorted, so the reporting order does not matter; Pair2 fails because b has
        // no default after the defaulted a.
        assertEquals(listOf(
            "@KNExportClass: data classes are no longer supported",
            "@KNExportClass: enum classes are no longer supported",
            "@KNExportClass: sealed classes are no longer supported",
            "@KNExportClass must be concrete (not abstract or sealed)",
            "@KNExportClass 'Pair2': constructor has a non-default parameter after a defaulted one. Only *trailing* defaults are supported.",
        ).sorted(), r.errors.sorted())
        assertEquals(emptySet<String>(), r.files.keys)
    }

    @Test
    fun `unsupported types are reported for each kind of member`() {
        // java.io.File appears once in each position: parameter, nullable return, field,
        // constructor parameter and method parameter.
        val r = run("""
            @KNExportFunction fun load(file: java.io.File): Int = 0
            @KNExportFunction fun open(): java.io.File? = null
            @KNExportField val home: java.io.File? = null
            @KNExportClass class Box(val f: java.io.File)
            @KNExportClass class Shelf { @KNExportFunction fun put(f: java.io.File) {} }
        """)
        assertEquals(ExitCode.PROCESSING_ERROR, r.exitCode)
        // Exactly one error per declaration is expected, so a doubled or skipped report changes
        // the count.
        assertEquals(5, r.errors.size, r.errors.toString())
        assertTrue(r.errors.any { it.startsWith("@KNExportFunction: parameter type 'File' is not supported. Supported: Int,") })
        assertTrue(r.errors.any { it.startsWith("@KNExportFunction: return type 'File' is not supported.") })
        assertTrue(r.errors.any { it.startsWith("@KNExportField: type 'File' is not supported.") })
        // Constructor messages carry the qualified type name, while the others use the simple name
        // File.
        assertTrue("@KNExportClass 'Box': constructor parameter 'f' has unsupported type 'java.io.File'" in r.errors)
        assertTrue("@KNExportClass 'Shelf': method 'put' parameter 'f' has unsupported type 'File'" in r.errors)
    }

    @Test
    fun `an unknown generation mode fails with its message`() {
        // An unknown mode throws out of the run itself instead of being reported as a processing
        // error, so assertThrows catches it.
        val e = assertThrows(IllegalStateException::class.java) {
            run("@KNExportFunction fun one(): Int = 1", mapOf("akinterop.generationMode" to "fast"))
        }
        assertEquals("Unsupported AKInterop generation mode 'fast'. Expected one of: default, compact.", e.message)
    }
}
