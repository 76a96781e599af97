/*
 * Emits Kotlin source for registerModule, which allocates a napi_module on the native heap, points
 * its register callback at registerKNExports, names it after the argument and passes it to
 * napi_module_register.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator

internal class KNapiModuleRegisterCodeGen: IKNapiCodeGenerator {
    override fun generate(): String = """fun registerModule(name: String) {
    val moduleName = name.cstr()
    val napiModule = nativeHeap.alloc<napi_module> {
           nm_flags = 0u
           nm_version = 1
           nm_register_func = staticCFunction(::registerKNExports)
           nm_modname = moduleName
     }
        
    napi_module_register(napiModule.ptr)
}
"""
}
