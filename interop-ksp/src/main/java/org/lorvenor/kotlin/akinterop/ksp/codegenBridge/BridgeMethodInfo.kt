/*
 * Holds one bridged method's names, parameters and return types; returnRuntimeKotlinType defaults
 * to returnKotlinType, and isSuspend is false unless set.
 */
package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

data class BridgeMethodInfo(
    val kotlinName: String,
    val exportName: String,
    val typeParametersDeclaration: String = "",
    val parameters: List<BridgeParamInfo>,
    val returnKotlinType: String,
    val returnRuntimeKotlinType: String = returnKotlinType,
    val isAbstract: Boolean,
    val isSuspend: Boolean = false
)
