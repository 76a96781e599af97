/*
 * Visits an interface declaration once, in the constructor, and collects a member codegen for each
 * instance method, property and getter it reports. `generate` then emits the proxy class with a
 * secondary constructor that builds the `ArkObject` from a napi env and value. The collected
 * member code is concatenated into the class body. Members reported for a companion object are
 * skipped.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.KNapiKtClassEmptyVisitor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.accept
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType

/**
 * Generates a proxy class for a Kotlin interface.
 *
 * For interface `BaseInterface`, produces:
 * `class BaseInterfaceProxy(override var ref: ArkObject): ArkProxy, BaseInterface { ... }`
 *
 * The proxy is a Kotlin object (wrapping an [ArkObject]) that can be passed
 * directly to Kotlin functions expecting the interface type.
 */
internal class KNapiInterfaceProxyCodeGen(
    private val clazz: KSClassDeclaration
) : KNapiKtClassEmptyVisitor(), IKNapiCodeGenerator {
    /**
     * This list is filled in visit order during `init` and emitted in the same order.
     */
    val codegens = mutableListOf<IKNapiCodeGenerator>()

    /**
     * This block must stay below the `codegens` declaration. Initializers run in declaration
     * order, so visiting any earlier would add to a list that does not exist yet.
     */
    init {
        clazz.accept(this)
    }

    override fun generate(): String {
        return """
        |
        |class ${clazz.simpleName.asString()}Proxy(override var ref: ArkObject): ArkProxy, ${clazz.asKtType()} {
        |
        |   constructor(env: napi_env, value: napi_value): this(ArkObject(env, value))
        |   ${codegens.joinToString("") { it.generate() }.trimEnd()}
        |}
        |
        """.trimMargin()
    }

    /**
     * Methods, properties and getters each get their own codegen type. The companion check on the
     * declaration passed in keeps companion members out of the proxy.
     */
    override fun visitInstanceMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        if (clazz.isCompanionObject.not()) {
            this.codegens.add(InterfaceProxyMethodCodeGen(clazz, func))
        }
    }

    override fun visitProperty(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
        if (clazz.isCompanionObject.not()) {
            this.codegens.add(InterfaceProxyPropertyCodeGen(property))
        }
    }

    override fun visitGetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
        if (clazz.isCompanionObject.not()) {
            this.codegens.add(InterfaceProxyGetterCodeGen(property))
        }
    }
}
