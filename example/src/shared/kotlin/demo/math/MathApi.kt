/*
 * Top-level functions and properties marked for ArkTS export, covering renamed exports (sumAll,
 * clicks), trailing defaults, a nullable parameter, a suspend function and one export that also
 * carries KNHide.
 */
package demo.math

import org.lorvenor.kotlin.akinterop.annotation.KNExportField
import org.lorvenor.kotlin.akinterop.annotation.KNExportFunction
import org.lorvenor.kotlin.akinterop.annotation.KNHide

@KNExportFunction
fun add(a: Int, b: Int = 2): Int = a + b

@KNExportFunction(name = "sumAll")
fun sum(values: List<Int>): Int = values.sum()

@KNExportFunction
fun greet(name: String?, punctuation: String = "!"): String = "Hello, ${name ?: "world"}$punctuation"

@KNExportFunction
suspend fun fetchAnswer(): Int = 42

@KNExportFunction
@KNHide
fun internalOnly(): Int = 0

@KNExportField
val appName: String = "demo"

@KNExportField(name = "clicks")
var clickCount: Int = 0
