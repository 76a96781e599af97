/*
 * Collects bridge models across the per-declaration callbacks and writes them as one Kotlin file
 * named Bridge at the end. processClass and processInterface filter by declaration kind and add
 * each non-null collector result to a shared list. finish turns the whole list into source in one
 * pass, so it must run after every process callback.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts

import com.google.devtools.ksp.symbol.KSClassDeclaration

import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeAbstractClassModel
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeCodeGen
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.buildBridgeFileContent
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeMemberCollector
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.KNapiFileGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isAbstractClass
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isInterface
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.plusAssign

/**
 * 桥接代码生成处理器：为抽象类/接口实现生成桥接代码
 *
 * 复用 BridgeMemberCollector 收集信息。
 * 条件触发：仅当收集到抽象类/接口的桥接模型时才生成 Bridge 文件。
 * 包名取自 KNapiEnvironment.packageName。
 */
class KNapiBridgeCodeGenProcessor : KNapiKt2TsEmptyProcessor() {

    /**
     * Holds models from both callbacks in arrival order and feeds them to both generation calls in
     * finish.
     */
    private val bridgeModels = mutableListOf<BridgeAbstractClassModel>()

    override fun processClass(clazz: KSClassDeclaration) {
        if (!clazz.isAbstractClass()) return
        // A null result from the collector adds nothing, so such a class never reaches the
        // generated file.
        BridgeMemberCollector.collectAbstractClass(clazz)?.let { bridgeModels.add(it) }
    }

    override fun processInterface(iface: KSClassDeclaration) {
        if (!iface.isInterface()) return
        BridgeMemberCollector.collectInterfaceImplBridge(iface)?.let { bridgeModels.add(it) }
    }

    override fun finish() {
        // With no models, no file is created at all.
        if (bridgeModels.isEmpty()) return

        val bridgeCode = BridgeCodeGen.generateFile(bridgeModels)
        // Models may still yield only whitespace; that case also creates no file.
        if (bridgeCode.isBlank()) return

        // The name "Bridge" given here matches the file name created on the next line.
        val fullCode = buildBridgeFileContent("Bridge", bridgeModels, bridgeCode, KNapiEnvironment.packageName)
        val ktFile = KNapiFileGenerator.createKtFile("Bridge")
        ktFile += fullCode
        // The file is closed once, after its single append.
        ktFile.close()
    }
}
