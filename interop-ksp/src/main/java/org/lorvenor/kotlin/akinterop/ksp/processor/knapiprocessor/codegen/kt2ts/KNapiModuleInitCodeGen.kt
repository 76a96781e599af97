/*
 * Emits the Kotlin source of registerKNExports, which calls initClassMetaData, then
 * initGlobalFuncMetaData, and returns the exports value it was given.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator

internal class KNapiModuleInitCodeGen: IKNapiCodeGenerator {
    override fun generate(): String = """fun registerKNExports(env: napi_env?, exports: napi_value?): napi_value? {
    initClassMetaData()
    initGlobalFuncMetaData()
    return exports
}
 
 """
}
