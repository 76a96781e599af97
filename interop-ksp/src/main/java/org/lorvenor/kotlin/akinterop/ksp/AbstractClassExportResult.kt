package org.lorvenor.kotlin.akinterop.ksp

import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeAbstractClassModel

/**
 * The outcome of extracting an `@KNExportClass` abstract class: the JS-facing [ClassExportInfo]
 * and the [BridgeAbstractClassModel] the bridge is generated from.
 */
data class AbstractClassExportResult(
    val info: ClassExportInfo,
    val bridgeModel: BridgeAbstractClassModel,
)
