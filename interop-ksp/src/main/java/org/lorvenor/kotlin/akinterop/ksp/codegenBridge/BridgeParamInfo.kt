/*
 * Describes one bridged parameter; runtimeKotlinType and arkReadName default to kotlinType and
 * name.
 */
package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

data class BridgeParamInfo(
    val name: String,
    val kotlinType: String,
    val runtimeKotlinType: String = kotlinType,
    val arkReadName: String = name
)
