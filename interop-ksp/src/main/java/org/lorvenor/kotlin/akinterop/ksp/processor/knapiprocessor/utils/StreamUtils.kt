/*
 * Lets += write a string to any OutputStream as UTF-8 bytes.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils

import java.io.OutputStream

operator fun OutputStream.plusAssign(str: String) {
    this.write(str.toByteArray())
}
