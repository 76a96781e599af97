/*
 * Gives every IKNapiKtClassVisitor callback an empty body, so a subclass overrides only the
 * callbacks it needs and the rest do nothing.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration

/**
 * The class is open and override members stay open, so any subclass can replace callbacks one by
 * one; visitFinish is inherited from the interface default.
 */
internal open class KNapiKtClassEmptyVisitor : IKNapiKtClassVisitor {
    override fun visitConstructor(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
    }

    override fun visitInstanceMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
    }

    override fun visitStaticMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
    }

    override fun visitProperty(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
    }

    override fun visitGetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
    }

    override fun visitSetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration) {
    }

    override fun visitEnumCase(declaration: KSClassDeclaration) {
    }

    override fun visitEnumMethod(declaration: KSClassDeclaration, func: KSFunctionDeclaration) {
    }
}
