package org.lorvenor.kotlin.akinterop

/**
 * Runtime facade.
 *
 * Provides version information only.
 */
object AkinteropRuntime {
    /**
     * Compile-time constant, inlined into callers; changing it requires recompiling them.
     */
    const val VERSION = "1.0.0"
}
