/*
 * Passed to generateClassExport, the sealed Shape and the abstract Renderer are each rejected with
 * the single "must be concrete" error before any member is examined, while Color is neither
 * abstract nor sealed.
 */
package demo.shapes

import org.lorvenor.kotlin.akinterop.annotation.KNExportClass
import org.lorvenor.kotlin.akinterop.annotation.KNExportFunction
import org.lorvenor.kotlin.akinterop.annotation.KNExportTypeAlias

@KNExportClass(exportAll = true)
enum class Color { RED, GREEN }

@KNExportClass
sealed class Shape {
    @KNExportClass
    class Circle(val radius: Double) : Shape()

    @KNExportClass
    object Empty : Shape()
}

@KNExportClass(exportAll = true)
abstract class Renderer @KNExportFunction constructor(val name: String) {
    abstract fun render(shape: String): String

    fun title(): String = "Renderer $name"
}

@KNExportTypeAlias
typealias Palette = List<String>
