/*
 * Builds one TypeScript class generator for each Kotlin class or interface handed to it.
 * processClass or processInterface creates a fresh KNapiTSClassCodeGen in codegen, then passes the
 * declaration to accept, which calls the visit methods on this object. Each visit method adds one
 * member generator to that codegen, and visitFinish hands the finished codegen to KNapiTsCodeGen.
 * The visit methods must run only after one of the two process methods has set codegen; otherwise
 * reading the lateinit field throws.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor

import com.google.devtools.ksp.isPublic
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSClassCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSConstructorCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSEnumCaseAsGetter
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSGetterCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSInstanceMethodCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSPropertyCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSSetterCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTSStaticMethodCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiTsCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.IKNapiKtClassVisitor
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts.accept
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts.KNapiKt2TsEmptyProcessor

class KNapiTsClassCodeGenProcessor : KNapiKt2TsEmptyProcessor(), IKNapiKtClassVisitor{

    /**
     * Holds the generator for the declaration being visited now; each processClass or
     * processInterface call replaces it, so members collect under the latest declaration.
     */
    lateinit var codegen: KNapiTSClassCodeGen

    override fun processInterface(iface: KSClassDeclaration) {
        // A new generator is made before accept so members from an earlier declaration do not
        // carry over.
        codegen = KNapiTSClassCodeGen(iface)
        iface.accept(this)
    }

    override fun processClass(clazz: KSClassDeclaration) {
        codegen = KNapiTSClassCodeGen(clazz)
        clazz.accept(this)
    }

    override fun visitConstructor(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        // Constructors are added without the isPublic check that the methods and properties below
        // apply.
        codegen.addCodeGen(KNapiTSConstructorCodeGen(clazz, func))
    }

    override fun visitInstanceMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        // Members that are not public are dropped, so they get no TypeScript counterpart.
        if (func.isPublic())
            codegen.addCodeGen(KNapiTSInstanceMethodCodeGen(clazz, func))
    }

    override fun visitStaticMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        if (func.isPublic())
            codegen.addCodeGen(KNapiTSStaticMethodCodeGen(clazz, func))
    }


    override fun visitProperty(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
        if (property.isPublic())
            codegen.addCodeGen(KNapiTSPropertyCodeGen(clazz, property))
    }

    override fun visitGetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
        if (property.isPublic())
            codegen.addCodeGen(KNapiTSGetterCodeGen(clazz, property))
    }

    override fun visitSetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
        if (property.isPublic())
            codegen.addCodeGen(KNapiTSSetterCodeGen(clazz, property))
    }

    override fun visitEnumCase(declaration: KSClassDeclaration) {
        // Each enum case is emitted as a getter, whatever its visibility.
        codegen.addCodeGen(KNapiTSEnumCaseAsGetter(declaration))
    }

    override fun visitEnumMethod(declaration: KSClassDeclaration, func: KSFunctionDeclaration) {

    }

    override fun visitFinish() {
        // Registers the whole class generator once its members have been added; calling this
        // before either process method throws on the unset codegen.
        KNapiTsCodeGen.addCodeGen(codegen)
    }
}
