/*
 * Checks the compact generation mode end to end. Each test writes one Kotlin source under demo.zoo
 * and passes it to runKsp with the compact mode option plus any extra options. It then searches
 * the returned generated Kotlin files and the d.ts text for expected fragments. The run helper
 * fails a test at once if the processor reported an error or did not exit with OK, so every later
 * assertion can assume a successful run. Declarations are compared after normalized strips
 * indentation and blank lines, so they do not depend on the generator's layout.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.impl.KotlinSymbolProcessing.ExitCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The compact generation mode (`akinterop.generationMode=compact`), run by the real KSP host. */
class CompactModeTest {
    /**
     * Prepends a package line and a wildcard import of the annotations to the trimmed body, so
     * test bodies hold only declarations. The mode entry comes first in the map sum, so a
     * caller-given akinterop.generationMode in options would replace compact.
     */
    private fun run(body: String, options: Map<String, String> = emptyMap()) = runKsp(
        mapOf("demo/zoo/Zoo.kt" to "package demo.zoo\nimport org.lorvenor.kotlin.akinterop.annotation.*\n" + body.trimIndent()),
        mapOf("akinterop.generationMode" to "compact") + options,
    ).also {
        // Errors are compared before the exit code, so a failing run shows the processor's
        // messages rather than only the code.
        assertEquals(emptyList<String>(), it.errors)
        assertEquals(ExitCode.OK, it.exitCode)
    }

    /**
     * Checks each fragment on its own and prints the whole text on a miss; an empty parts list
     * checks nothing.
     */
    private fun assertContains(text: String, vararg parts: String) =
        parts.forEach { assertTrue(text.contains(it), "missing <$it> in:\n$text") }

    /**
     * Trims every line and drops empty ones, so an expectation like "export declare class Registry
     * {\nstatic count(): number\n}" matches whatever indentation or blank lines the d.ts holds.
     */
    private fun normalized(dts: String) = dts.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    @Test
    fun `classes, objects, enums, sealed and abstract classes get metadata, proxies and declarations`() {
        // One of each class kind: a renamed class with renamed, mutable and read-only fields plus
        // an unannotated method; an object; an exportAll enum holding a nested object and a
        // star-projected function; a sealed class with an object case; and an abstract class with
        // an annotated constructor and a renamed abstract method.
        val r = run("""
            @KNExportClass(name = "Cage") class Enclosure(val size: Int) {
                @KNExportField(name = "label") val title: String = "t"
                @KNExportField var open: Boolean = false
                @KNExportField(mutable = false) var locked: Boolean = false
                @KNExportFunction fun clean(): Int = 0
                fun notExported(): Int = 0
            }
            @KNExportClass object Registry { @KNExportFunction fun count(): Int = 1 }
            @KNExportClass(exportAll = true) enum class Color {
                RED, GREEN;
                object Helper
                fun tally(items: List<*>): Int = 0
            }
            @KNExportClass sealed class Shape { @KNExportClass object Empty : Shape() }
            @KNExportClass(exportAll = true)
            abstract class Bird @KNExportFunction constructor(val name: String) {
                @KNExportFunction(name = "sing") abstract fun chirp(times: Int): String
                fun title(): String = name
            }
        """)
        // The metadata binds export names to qualified Kotlin names, and its invokables read
        // arguments and receivers by position from params.
        val meta = r.file("KNapiGenerated_MetaData.kt")
        assertContains(meta,
            "KSPClass(\"Cage\", \"demo.zoo.Enclosure\")",
            "KSPProperty(\"label\", KSPPropertyType.Member",
            "return (params[0] as demo.zoo.Enclosure).title",
            "KSPMethod(\"clean\", KSPFunctionType.Member",
            "KSPMethod(\"count\", KSPFunctionType.Static",
            "KSPProperty(\"RED\", KSPPropertyType.Static",
            "return demo.zoo.Shape.Empty",
            "return BirdImpl(params[0] as kotlin.String)",
            // The abstract class's constructor type is qualified, as the generated package does not hold it.
            "override val returnType: KType = typeOf<demo.zoo.Bird>()")
        // Nested classes of an enum are no cases, and a star-projected parameter type is unsupported.
        assertFalse(meta.contains("notExported") || meta.contains("Helper") || meta.contains("tally"))
        // A field with mutable = false gets a getter only.
        val locked = meta.substringAfter("KSPProperty(\"locked\"").substringBefore("KSPProperty(")
        // The slice runs from locked's entry up to the next KSPProperty, so it holds only that
        // entry; had locked been last, substringBefore would return the rest of the file.
        assertFalse(locked.contains("setter"))
        // Same slicing for open, a var without mutable = false, whose entry must carry a setter.
        assertContains(meta.substringAfter("KSPProperty(\"open\"").substringBefore("KSPProperty("), "setter")
        // The abstract class gets an implementation class whose override keeps the Kotlin name
        // chirp but calls ArkTS under the export name sing.
        assertContains(r.file("KNapiGenerated_AbstractProxy.kt"),
            "class BirdImpl: ArkExtendableProxy, demo.zoo.Bird {",
            "override fun chirp(times: kotlin.Int): kotlin.String",
            "ArkProxyInvokerContext.invoke(this.ref, \"sing\"")
        // title appears in Bird only because exportAll exports unannotated members, and the var
        // locked is readonly like the val label.
        assertContains(normalized(r.dts),
            "export declare class Cage {\nreadonly label: string\nopen: boolean\nreadonly locked: boolean\nclean(): number\n}",
            "export declare class Registry {\nstatic count(): number\n}",
            "static get RED(): Color\nstatic get GREEN(): Color",
            "export declare class Shape {\nstatic get Empty(): Shape\n}",
            "export declare class Shape_Empty extends Shape {",
            "export declare abstract class Bird {\nconstructor(name: string)\nreadonly name: string\nabstract sing(times: number): string\ntitle(): string\n}")
    }

    @Test
    fun `interfaces get a proxy that calls the ArkTS object by the exported names`() {
        // Enclosure is exported so that feed's parameter resolves to the ArkTS class Cage; Marker
        // and Child check that a supertype becomes extends and that a suspend member returning
        // Long? is proxied.
        val r = run("""
            @KNExportClass(name = "Cage") class Enclosure(val size: Int)
            @KNExportInterface(name = "Keeper") interface ZooKeeper {
                @KNExportFunction(name = "feedAll") fun feed(cage: Enclosure): Map<String, Int>
                @KNExportField(name = "nick") val nickname: String
                fun notExported(): Int
            }
            @KNExportInterface interface Marker
            @KNExportInterface interface Child : Marker { @KNExportFunction suspend fun ping(): Long? }
        """)
        // The proxy reaches the field and the function by their export names nick and feedAll, not
        // by the Kotlin names.
        assertContains(r.file("KNapiGenerated_InterfacesProxy.kt"),
            "class ZooKeeperProxy(override var ref: ArkObject): ArkProxy, demo.zoo.ZooKeeper {",
            "ArkProxyInvokerContext.getProperty(this.ref, \"nick\"",
            "ArkProxyInvokerContext.invoke(this.ref, \"feedAll\"",
            "resolveDefinedClass(__napi_env, \"demo.zoo.Enclosure\", \"Cage\")",
            "override suspend fun ping(): kotlin.Long?",
            "ArkProxyInvokerContext.invokeSuspend(this.ref, \"ping\"")
        assertContains(r.file("KNapiGenerated_MetaData.kt"),
            "KSPInterface(\"Keeper\", \"demo.zoo.ZooKeeper\", { env, value -> ZooKeeperProxy(env!!, value!!) })")
        // Map has no builtin converter, so one is generated.
        assertContains(r.file("KNapiGenerated_Converters.kt"),
            "val ret_0: JS2KTConverter = createJS2KTConverter(typeOf<kotlin.collections.Map< kotlin.String,  kotlin.Int>>())")
        // Map becomes Record, Long becomes bigint, and a suspend result is wrapped in Promise.
        assertContains(normalized(r.dts),
            "export declare interface Keeper {\nreadonly nick: string\nfeedAll(cage: Cage): Record<string, number>\n}",
            "export declare interface Child extends Marker {\nping(): Promise<bigint | null>\n}")
    }

    @Test
    fun `top-level functions are registered and declared under their export name`() {
        // A renamed function with a nullable parameter, a suspend function, a generic with a
        // self-referencing bound, a hidden function and an unannotated one.
        val r = run("""
            @KNExportFunction(name = "sumAll") fun sum(values: List<Int>, scale: Double?): Int = 0
            @KNExportFunction suspend fun later(): String = ""
            @KNExportFunction fun <T : Comparable<T>> biggest(a: T, b: T): T = a
            @KNExportFunction @KNHide fun hidden(): Int = 0
            fun plain(): Int = 0
        """)
        val meta = r.file("KNapiGenerated_MetaData.kt")
        assertContains(meta,
            "KSPMethod(\"sumAll\", KSPFunctionType.Global, object : KNapiInvokable",
            "demo.zoo.sum(params[0] as kotlin.collections.List< kotlin.Int>, params[1] as kotlin.Double?)",
            "KSPMethod(\"later\", KSPFunctionType.Global, object : KNapiSuspendInvokable",
            // A type parameter bounded by itself is named in its bound, not resolved again.
            "demo.zoo.biggest<kotlin.Comparable< T>>(")
        // KNHide removes a function even though it carries KNExportFunction, and plain has no
        // annotation to export it.
        assertFalse(meta.contains("hidden") || meta.contains("plain"))
        // A nullable parameter becomes a union with null here, whereas the default mode tests
        // expect an optional parameter.
        assertContains(normalized(r.dts),
            "export function sumAll(values: Array<number>, scale: number | null): number",
            "export function later(): Promise<string>")
    }

    @Test
    fun `type aliases are declared as types`() {
        val r = run("""
            @KNExportTypeAlias typealias Names = List<String>
            @KNExportTypeAlias typealias Callback = (Int) -> Unit
            @KNExportTypeAlias @KNHide typealias Secret = String
        """)
        // The single Int parameter of the function type is named arg0, and Unit becomes void.
        assertContains(r.dts, "export type Names = Array<string>", "export type Callback = (arg0: number) => void")
        assertFalse(r.dts.contains("Secret"))
    }

    @Test
    fun `output files and the package and source package options`() {
        val body = "@KNExportClass class Box(val size: Int) { @KNExportFunction fun grow(): Int = size }"
        // knapi.package and package are both set; the sourcePackages value is trimmed and its
        // empty entries dropped, as the two imports below show.
        val r = run(body, mapOf("knapi.package" to "second", "package" to "third", "akinterop.sourcePackages" to " demo.zoo , ,demo.more"))
        // A plain class yields only these four files; the proxy and converter files seen in other
        // tests are absent when nothing needs them.
        assertEquals(setOf("KNapiGenerated_MetaData.kt", "KNapiGenerated_Index.kt", "KNapiGenerated_RegisterEntry.kt", "ffi_export.d.ts"), r.files.keys)
        assertContains(r.file("KNapiGenerated_RegisterEntry.kt"), "package second\n", "import demo.zoo.* \nimport demo.more.* \n",
            "initClassMetaData()", "nm_register_func = staticCFunction(::registerKNExports)")
        // Without exportAll or an annotated constructor, no constructor is exported.
        assertFalse(r.dts.contains("constructor"))

        // akinterop.generatedPackage takes precedence over knapi.package, just as knapi.package
        // took precedence over package above.
        assertContains(run(body, mapOf("akinterop.generatedPackage" to "first", "knapi.package" to "second"))
            .file("KNapiGenerated_MetaData.kt"), "package first\n")
        assertContains(run(body, mapOf("package" to "third")).file("KNapiGenerated_MetaData.kt"), "package third\n")
        // With no package option the generated package is the annotation package.
        assertContains(run(body).file("KNapiGenerated_MetaData.kt"), "package org.lorvenor.kotlin.akinterop.annotation\n")

        // The auto constructor option exports the primary constructor without exportAll, under the
        // name Constructor1.
        val auto = run(body, mapOf("akinterop.enableAutoGenerateConstructor" to "true"))
        assertContains(normalized(auto.dts), "export declare class Box {\nconstructor(size: number)")
        assertContains(auto.file("KNapiGenerated_MetaData.kt"), "KSPMethod(\"Constructor1\", KSPFunctionType.Constructor")

        // With knapi.enable set to false no files are written, yet run still requires no errors
        // and an OK exit.
        assertEquals(emptyMap<String, String>(), run(body, mapOf("knapi.enable" to "false")).files)
    }
}
