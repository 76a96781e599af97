/*
 * Emits a static getter declaration that exposes one enum entry, typed as its enclosing enum
 * class.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSClassDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.canonicalName

class KNapiTSEnumCaseAsGetter(val enumEntry: KSClassDeclaration) : IKNapiCodeGenerator {
    override fun generate() : String {
        val simpleName = enumEntry.simpleName.asString()
        // A missing parent declaration throws a NullPointerException here.
        val parentDeclaration = enumEntry.parentDeclaration!!

        return """
        static get $simpleName(): ${parentDeclaration.canonicalName()}
        """
    }
}
