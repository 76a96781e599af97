package demo.runtime

import org.lorvenor.kotlin.akinterop.AkinteropRuntime

/** Prints the interop runtime's version. */
fun main() {
    println(AkinteropRuntime.VERSION)
}
