/*
 * Emits a TypeScript type alias declaration for a Kotlin typealias, naming it after the alias and
 * converting its resolved target type with toJSType.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts

import com.google.devtools.ksp.symbol.KSTypeAlias

import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.toJSType

internal class KNapiTSTypeAliasCodeGen(private val typeAlias: KSTypeAlias) : IKNapiCodeGenerator {
    override fun generate(): String {
        val aliasName = typeAlias.simpleName.asString()
        val targetType = typeAlias.type.resolve()
        val tsType = targetType.toJSType()

        // trimMargin strips the indentation up to each |, so typealias Id = String gives "export
        // type Id = string" followed by a newline.
        return """
        |export type $aliasName = $tsType
        |
        """.trimMargin()
    }
}
