package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.FunSpec

/**
 * Pre-built `FunSpec`s for the interface reverse-proxy wiring: the wrapping-builder
 * function, the per-property get/set delegation stubs, and the per-method
 * delegation stubs.
 */
internal data class InterfaceReverseProxyArtifacts(
    /** Builder function that wraps a JS reference as the interface. */
    val builderFunc: FunSpec,
    /** Per-property `get`/`set` stubs. */
    val propertyFuncs: List<FunSpec>,
    /** Per-method delegation stubs. */
    val methodFuncs: List<FunSpec>,
)
