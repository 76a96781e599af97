/*
 * Implements every callback of IKNapiKt2TsProcessor as a no-op, so subclasses override only the
 * declaration kinds they handle. For example, KNapiTsClassCodeGenProcessor overrides only
 * processClass and processInterface, and global functions and type aliases passed to it are
 * ignored.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSTypeAlias

open class KNapiKt2TsEmptyProcessor : IKNapiKt2TsProcessor {
    override fun processInterface(iface: KSClassDeclaration) {
    }

    override fun processClass(clazz: KSClassDeclaration) {
    }


    override fun processGlobalFunction(func: KSFunctionDeclaration) {

    }

    override fun processTypeAlias(typeAlias: KSTypeAlias) {

    }

    override fun finish() {

    }
}
