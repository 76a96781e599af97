/*
 * Prefixes a function signature with export function, making it a top-level TypeScript
 * declaration.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSFunctionDeclaration

class KNapiTSGlobalFunctionCodeGen( func: KSFunctionDeclaration) : KNapiTSFunctionCodeGen(func) {
    override fun modifier(): String {
        return """|export function """
    }
}
