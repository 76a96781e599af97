/*
 * Describes a secondary constructor by its parameters, its delegateTarget and the argument strings
 * passed to it.
 */
package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

data class BridgeSecondaryConstructorInfo(
    val parameters: List<BridgeParamInfo>,
    val delegateTarget: String,
    val delegateArgs: List<String>
)
