/*
 * Describes one bridged property; runtimeKotlinType defaults to kotlinType, and exportMutable
 * stays false unless set, whatever isMutable is.
 */
package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

data class BridgePropertyInfo(
    val kotlinName: String,
    val exportName: String,
    val kotlinType: String,
    val runtimeKotlinType: String = kotlinType,
    val isAbstract: Boolean,
    val isMutable: Boolean,
    val exportMutable: Boolean = false
)
