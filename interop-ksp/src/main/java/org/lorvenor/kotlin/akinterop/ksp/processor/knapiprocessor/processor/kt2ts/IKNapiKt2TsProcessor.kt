/*
 * Declares the callbacks for each kind of top-level Kotlin declaration that can be turned into
 * TypeScript: interfaces, classes, global functions and type aliases, then finish.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSTypeAlias

interface IKNapiKt2TsProcessor {

    fun processInterface(iface: KSClassDeclaration)

    fun processClass(clazz: KSClassDeclaration)

    fun processGlobalFunction(func: KSFunctionDeclaration)

    fun processTypeAlias(typeAlias: KSTypeAlias)

    fun finish()
}
