/*
 * Classes and an interface marked for ArkTS export, covering a renamed subclass, exportAll with a
 * hidden member, companion statics and an object.
 */
package demo.zoo

import org.lorvenor.kotlin.akinterop.annotation.KNExportClass
import org.lorvenor.kotlin.akinterop.annotation.KNExportField
import org.lorvenor.kotlin.akinterop.annotation.KNExportFunction
import org.lorvenor.kotlin.akinterop.annotation.KNExportInterface
import org.lorvenor.kotlin.akinterop.annotation.KNHide

@KNExportInterface
interface Listener {
    @KNExportFunction
    fun onEvent(name: String)

    @KNExportField
    val tag: String
}

@KNExportClass
open class Animal(val name: String) {
    @KNExportField
    var age: Int = 0

    @KNExportFunction
    open fun speak(): String = "..."

    @KNExportFunction(name = "describe")
    fun info(listener: Listener?): String {
        listener?.onEvent(name)
        return "$name ($age)"
    }

    companion object {
        @KNExportFunction
        fun create(name: String): Animal = Animal(name)

        @KNExportField
        val kingdom: String = "Animalia"
    }
}

@KNExportClass(name = "Dog")
class Puppy(name: String) : Animal(name) {
    @KNExportFunction
    override fun speak(): String = "Woof"
}

@KNExportClass(exportAll = true)
class Counter(var start: Int = 0) {
    fun increment(): Int = ++start

    /**
     * Under exportAll, KNHide drops reset, while increment, which returns the new value (0 becomes
     * 1), stays in.
     */
    @KNHide
    fun reset() { start = 0 }
}

@KNExportClass
object Registry {
    @KNExportFunction
    fun register(animal: Animal): Int = 1

    @KNExportField
    val label: String = "zoo"
}
