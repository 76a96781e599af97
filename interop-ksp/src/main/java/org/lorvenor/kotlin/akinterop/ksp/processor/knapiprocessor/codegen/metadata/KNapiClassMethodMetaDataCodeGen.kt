/*
 * Generates the statement that registers one function as a KSPMethod on the generated clazz. For
 * an object declaration the method is Static and invoke calls the function directly by its
 * callable name. For any other class it is Member, and invoke goes through a stored function
 * reference Class::name whose function type has the receiver prepended as the first parameter.
 * Suspend functions implement KNapiSuspendInvokable and all others KNapiInvokable; every variant
 * also reports parameter KTypes and the return KType. buildCallBody decides whether the raw call
 * is wrapped in debug logging and perf tracing.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSNode
import com.google.devtools.ksp.symbol.KSReferenceElement
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSTypeReference
import com.google.devtools.ksp.symbol.KSVisitor
import com.google.devtools.ksp.symbol.Location
import com.google.devtools.ksp.symbol.Modifier
import com.google.devtools.ksp.symbol.NonExistLocation
import com.google.devtools.ksp.symbol.Origin
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.toKtFunctionCallableName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isSuspend

class KNapiClassMethodMetaDataCodeGen(private val clazz: KSClassDeclaration,
                                      private val func: KSFunctionDeclaration): IKNapiCodeGenerator, IKNapiFunctionNData {
    override fun generate(): String {
        // Objects are called through their singleton by name, so no receiver appears among the
        // parameters and paramsOffset is 0.
        return if(clazz.classKind == ClassKind.OBJECT) {
            if (func.isSuspend()) {
                """
                  clazz.addMethod(
                      KSPMethod(name = "${func.exportName()}", type = ${type()}, invokable = object : KNapiSuspendInvokable {
                          override suspend fun invoke(vararg params: Any?): Any? {
                              return ${buildCallBody("${func.toKtFunctionCallableName()}(${getFunctionNParamsWithType(func.parameters.map { it.type})})", paramsOffset = 0, isSuspend = true)}
                          }

                          override val params: Array<KType>
                              get() = arrayOf(${getFunctionNParamsKType(func.parameters.map { it.type})})

                          override val returnType: KType = typeOf<${func.returnType?.asKtType()}>()
                      })
                  )
                  """
            } else {
                """
                  clazz.addMethod(
                      KSPMethod("${func.exportName()}", ${type()}, object : KNapiInvokable {
                          override fun invoke(vararg params: Any?): Any? {
                              return ${buildCallBody("${func.toKtFunctionCallableName()}(${getFunctionNParamsWithType(func.parameters.map { it.type})})", paramsOffset = 0)}
                          }
                          
                          override val params: Array<KType>
                              get() = arrayOf(${getFunctionNParamsKType(func.parameters.map { it.type}) })
                          
                          override val returnType: KType = typeOf<${func.returnType?.asKtType()}>()
                      })
                  )
                  """
            }
        } else {
            // Prepends the receiver type so the function type matches an unbound member reference.
            // For fun foo(a: Int): String in class Bar the list becomes [Bar, Int], and the field
            // holds a two-parameter function type assigned Bar::foo.
            val parameters = func.parameters.map { it.type }.toMutableList().apply {
                if(clazz.classKind != ClassKind.OBJECT) {
                    // Synthetic reference that exists only to resolve to the receiver type; it has
                    // no source element, location or parent.
                    add(0, object : KSTypeReference {
                        override fun <D, R> accept(visitor: KSVisitor<D, R>, data: D): R {
                            // Visiting this reference is not supported, so helpers given this list
                            // may only call resolve() on it.
                            throw RuntimeException("IMPOSSIBLE")
                        }

                        override val annotations: Sequence<KSAnnotation>
                            get() = emptySequence()
                        override val location: Location
                            get() = NonExistLocation
                        override val modifiers: Set<Modifier>
                            get() = emptySet()

                        override val origin: Origin
                            get() = Origin.KOTLIN_LIB
                        override val parent: KSNode?
                            get() = null
                        override val element: KSReferenceElement?
                            get() = null

                        override fun resolve(): KSType {
                            // Resolves to the enclosing class with no type arguments supplied.
                            return clazz.asType(emptyList())
                        }
                    })
                }
            }
            // Suspend members use the suspend function-type helper; for both branches returnType!!
            // throws during generation if the function has no return type reference.
            if(func.isSuspend()) {
                """
                clazz.addMethod(
                    KSPMethod(name = "${func.exportName()}", type = ${type()}, invokable = object : KNapiSuspendInvokable {
                        private val func: ${getKSuspendFunctionNNameWithType(parameters, func.returnType!!)} = ${getClazzName()}::${func.simpleName.asString()}

                        override suspend fun invoke(vararg params: Any?): Any? {
                            return ${buildCallBody("func.invoke(${getFunctionNParamsWithType(parameters)})", paramsOffset = 1, isSuspend = true)}
                        }

                        override val params: Array<KType>
                            get() = arrayOf(${getFunctionNParamsKType(parameters)})

                        override val returnType: KType = typeOf<${func.returnType?.asKtType()}>()
                    })
                )
                """
            } else {
                """
                clazz.addMethod(
                    KSPMethod("${func.exportName()}", ${type()}, object : KNapiInvokable {
                        private val func: ${getFunctionNNameWithType(parameters, func.returnType!!)} = ${getClazzName()}::${func.simpleName.asString()}
                        
                        override fun invoke(vararg params: Any?): Any? {
                            return ${buildCallBody("func.invoke(${getFunctionNParamsWithType(parameters)})", paramsOffset = 1)}
                        }
                        
                        override val params: Array<KType>
                            get() = arrayOf(${getFunctionNParamsKType(parameters)})
                        
                        override val returnType: KType = typeOf<${func.returnType?.asKtType()}>()
                    })
                )
                """
            }
        }
    }

    /**
     * Wraps rawCall as text. Debug logging wraps it first and tracing wraps the result, so a
     * traced call's timing includes the logging. With both flags on, a non-suspend member Bar.foo
     * becomes FFIPerfTracer.trace("Bar.foo") { FFIDebugLogger.withDebugLog("Bar", "foo", map,
     * type) { func.invoke(...) } }.
     */
    private fun buildCallBody(rawCall: String, paramsOffset: Int, isSuspend: Boolean = false): String {
        var result = rawCall
        if (KNapiEnvironment.debugLogging) {
            val className = clazz.simpleName.asString()
            val methodName = func.exportName()
            // paramsOffset is 1 for member calls, whose params array carries the receiver first,
            // and 0 for object calls.
            val paramsMap = buildDebugParamsMap(func.parameters, offset = paramsOffset)
            val retType = func.returnType?.asKtType()
            val fnName = if (isSuspend) "withDebugLogSuspend" else "withDebugLog"
            // Unit-returning calls omit the return-type name argument; otherwise retType!! throws
            // if the function has no return type.
            result = if (retType == "kotlin.Unit") {
                """FFIDebugLogger.$fnName("$className", "$methodName", $paramsMap) { $result }"""
            } else {
                """FFIDebugLogger.$fnName("$className", "$methodName", $paramsMap, "${simpleTypeName(retType!!)}") { $result }"""
            }
        }
        // Suspend calls are never traced, even when tracing is enabled.
        if (KNapiEnvironment.traceLogging && !isSuspend) {
            val traceName = "${clazz.simpleName.asString()}.${func.exportName()}"
            result = """FFIPerfTracer.trace("$traceName") { $result }"""
        }
        return result
    }

    /**
     * Used as the left side of the Class::name reference in member snippets.
     */
    private fun getClazzName(): String {
        return clazz.asKtType()
    }

    /**
     * Must agree with the branch in generate(): objects are Static, everything else is Member.
     */
    private fun type(): String {
        return if(clazz.classKind == ClassKind.OBJECT) {
            "KSPFunctionType.Static"
        } else {
            "KSPFunctionType.Member"
        }
    }

}
