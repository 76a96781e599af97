@file:JvmName("KNapiGlobalFunctionMetaDataCodeGenKt")

package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSValueParameter
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType

// Matches a package-qualified type name and captures its last segment.
private val SIMPLE_NAME_RE = Regex("[\\w.]+\\.(\\w+)")

/**
 * Emits a mapOf expression keyed by "name(type)". The offset shifts the params[] index, an empty
 * list yields emptyMap(), and unnamed parameters are labelled "arg".
 */
fun buildDebugParamsMap(params: List<KSValueParameter>, offset: Int): String {
    if (params.isEmpty()) return "emptyMap()"
    val entries = params.mapIndexed { i, p ->
        val name = p.name?.asString() ?: "arg"
        val type = p.type.asKtType()
        "\"$name($type)\" to FFIDebugLogger.debugToString(params[${i + offset}])"
    }
    return "mapOf(${entries.joinToString(", ")})"
}

/**
 * Shortens every qualified name, e.g. "kotlin.collections.List<kotlin.String>" becomes
 * "List<String>".
 */
fun simpleTypeName(typeStr: String): String = typeStr.replace(SIMPLE_NAME_RE, "$1")
