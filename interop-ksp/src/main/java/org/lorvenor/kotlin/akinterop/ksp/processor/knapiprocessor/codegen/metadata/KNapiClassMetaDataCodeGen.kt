/*
 * Builds the source of a generated KSPClassCreator subclass for one Kotlin class. The constructor
 * walks the class with this object as the visitor. Each visit callback turns a member into a child
 * generator and queues it in codegens. generate() then joins the children's output, in visit
 * order, into create(). That output follows a line declaring a local clazz, either a KSPInterface
 * or a KSPClass, and the method and enum-entry snippets add themselves to it. Constructors and
 * enum entries are queued without a visibility check, and enum methods produce nothing.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.isPublic
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.IKNapiKtClassVisitor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.accept
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.canonicalName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.interfaceProxyClassName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isAbstractClass
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isInterface

class KNapiClassMetaDataCodeGen(private val clazz: KSClassDeclaration): IKNapiCodeGenerator, IKNapiKtClassVisitor {

    /**
     * Child generators in the order their visit callbacks fired; that order is the order of their
     * statements inside create().
     */
    private val codegens: MutableList<IKNapiCodeGenerator> = mutableListOf()

    init {
        // Runs in init so codegens is already filled by the time generate() is called; a visit
        // made after construction would not be reflected in earlier output.
        clazz.accept(this)
    }

    override fun generate(): String {
        // Joined with no separator, so each child snippet supplies its own line breaks.
        val body = codegens.map { it.generate() }.joinToString("")
        // trimMargin removes the leading blank line and the '|' margins; interpolated child lines
        // have no '|' and keep their own indentation.
        return """
        |internal class ${generateSubClassName()}() : KSPClassCreator {
        |    override fun create(): KSPClass {
        |        ${getKSPInnerClass()}
        |        $body
        |        return clazz
        |     }
        |}
        |
        |
        """.trimMargin()
    }

    private fun getKSPInnerClass(): String {
        // Interfaces also get a factory lambda that builds the proxy class from env and value;
        // both are forced non-null with !!, so a null either one throws when the lambda runs.
        return if (clazz.isInterface()) {
            """val clazz = KSPInterface("${clazz.canonicalName()}", "${clazz.qualifiedName!!.asString()}", { env, value -> ${interfaceProxyClassName(clazz.simpleName.asString())}(env!!, value!!) })"""
        } else {
            """val clazz = KSPClass("${clazz.canonicalName()}", "${clazz.qualifiedName!!.asString()}")"""
        }
    }

    /**
     * For a canonical name Foo this yields KSPFooClassCreator, so two classes with the same
     * canonical name would produce clashing class names.
     */
    fun generateSubClassName(): String {
        return "KSP${clazz.canonicalName()}ClassCreator"
    }

    override fun visitConstructor(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        // Abstract classes get the bridge constructor generator instead of the plain constructor
        // one.
        if (clazz.isAbstractClass()) {
            codegens.add(KNapiAbstractBridgeConstructorMetaDataCodeGen(clazz, func))
        } else {
            codegens.add(KNapiClassConstructorMetaDataCodeGen(clazz, func))
        }
    }

    override fun visitInstanceMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        // Non-public methods are dropped here, so they never reach the generated metadata.
        if (func.isPublic()) {
            codegens.add(KNapiClassMethodMetaDataCodeGen(clazz, func))
        }
    }

    override fun visitStaticMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        if (func.isPublic()) {
            codegens.add(KNapiClassMethodMetaDataCodeGen(clazz, func))
        }
    }

    override fun visitProperty(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
        if (property.isPublic()) {
            codegens.add(KNapiPropertyMetaDataCodeGen(clazz, property))
        }
    }

    override fun visitGetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
        if (property.isPublic()) {
            codegens.add(KNapiPropertyGetterMetaDataCodeGen(clazz, property))
        }
    }

    override fun visitSetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
        if (property.isPublic()) {
            codegens.add(KNapiPropertySetterMetaDataCodeGen(clazz, property))
        }
    }

    /**
     * Enum entries are added with no visibility check.
     */
    override fun visitEnumCase(declaration: KSClassDeclaration) {
        codegens.add(KNapiEnumCaseAsGetterMetaDataCodeGen(declaration))
    }

    /**
     * Enum methods are deliberately emitted as nothing.
     */
    override fun visitEnumMethod(declaration: KSClassDeclaration, func: KSFunctionDeclaration) {

    }
}
