/*
 * Marks a data class and a function taking a java.io.File for ArkTS export.
 */
package demo.bad

import org.lorvenor.kotlin.akinterop.annotation.KNExportClass
import org.lorvenor.kotlin.akinterop.annotation.KNExportFunction

@KNExportClass
data class Point(val x: Int, val y: Int)

@KNExportFunction
fun load(file: java.io.File): Int = 0
