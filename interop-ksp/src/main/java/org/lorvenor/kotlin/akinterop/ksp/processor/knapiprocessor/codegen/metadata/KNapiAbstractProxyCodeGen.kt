/*
 * Walks an abstract class with the class visitor and emits a FooImpl class that implements
 * ArkExtendableProxy and Foo's type. It collects one code generator per overridable method and per
 * constructor, then concatenates their output into the class body.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.isOpen
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.KNapiKtClassEmptyVisitor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.accept
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType

internal class KNapiAbstractProxyCodeGen(
    private val clazz: KSClassDeclaration
): KNapiKtClassEmptyVisitor(), IKNapiCodeGenerator {
    val codegens: MutableList<IKNapiCodeGenerator> = mutableListOf()

    /**
     * The visit runs during construction so codegens is filled before generate is called; this
     * block must stay below the codegens declaration, which is initialized first.
     */
    init {
        clazz.accept(this)
    }

    override fun generate(): String {
        return """
        |
        |class ${clazz.simpleName.asString()}Impl: ArkExtendableProxy, ${clazz.asKtType()} {
        |   override var ref: ArkObject = EMPTY_ArkObject
        |   ${codegens.joinToString("") { it.generate() }.trimEnd()}
        |}
        |
        """.trimMargin()
    }

    override fun visitInstanceMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        // Companion members are skipped, and only abstract or open methods get an override, since
        // final ones cannot be overridden.
        if (!clazz.isCompanionObject && (func.isAbstract || func.isOpen())) {
            codegens.add(
                AbsClassProxyMethodCodeGen(clazz, func)
            )
        }
    }

    override fun visitConstructor(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        codegens.add(
            AbsClassProxyConstructorCodeGen(clazz, func)
        )
    }
}
