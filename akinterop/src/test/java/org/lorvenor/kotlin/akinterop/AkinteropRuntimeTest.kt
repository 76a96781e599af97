package org.lorvenor.kotlin.akinterop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AkinteropRuntimeTest {
    /** The Gradle plugin asks for the runtime at its own version, which is the build's version. */
    @Test
    fun `version is the version the artifacts are published at`() {
        assertEquals(System.getProperty("project.version"), AkinteropRuntime.VERSION)
    }
}
