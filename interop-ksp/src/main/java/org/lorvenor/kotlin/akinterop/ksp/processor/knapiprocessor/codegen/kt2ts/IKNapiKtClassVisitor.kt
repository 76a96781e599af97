/*
 * Declares the callbacks a class walk invokes for each member kind. Each callback takes the owning
 * class declaration plus the member, except visitEnumCase, which takes only a declaration.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration

interface IKNapiKtClassVisitor {
    fun visitConstructor(clazz: KSClassDeclaration, func: KSFunctionDeclaration)

    fun visitInstanceMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration)

    fun visitStaticMethod(clazz: KSClassDeclaration, func: KSFunctionDeclaration)

    fun visitProperty(clazz: KSClassDeclaration, property: KSPropertyDeclaration)

    fun visitGetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration)

    fun visitSetter(clazz: KSClassDeclaration, property: KSPropertyDeclaration)

    fun visitEnumCase(declaration: KSClassDeclaration)

    fun visitEnumMethod(declaration: KSClassDeclaration, func: KSFunctionDeclaration)

    /**
     * Only this member has a default (empty) body, so implementers may leave it out; every other
     * callback must be overridden.
     */
    fun visitFinish() {}

}
