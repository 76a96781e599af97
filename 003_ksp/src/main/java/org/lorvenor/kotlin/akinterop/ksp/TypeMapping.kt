package org.lorvenor.kotlin.akinterop.ksp

object TypeMapping {
    data class Conversion(
        val toNapi: String,
        val fromNapi: String,
        val importPackage: String = "org.lorvenor.kotlin.akinterop.napi",
        val isGenerated: Boolean = false
    )

    /**
     * Long maps to BigInt because a JS number cannot hold every 64-bit value exactly.
     */
    private fun defaultConversions(): Map<String, Conversion> = mapOf(
        "kotlin.Int" to Conversion("toArkNumber", "toKInt"),
        "kotlin.UInt" to Conversion("toArkNumber", "toKUInt"),
        "kotlin.Long" to Conversion("toArkBigInt", "toKBigInt"),
        "kotlin.Float" to Conversion("toArkNumber", "toKFloat"),
        "kotlin.Double" to Conversion("toArkNumber", "toKDouble"),
        "kotlin.Boolean" to Conversion("toArkBoolean", "toKBoolean"),
        "kotlin.String" to Conversion("toArkString", "toKString")
    )

    /**
     * toMutableMap gives each registry its own copy, so changes to one registry do not reach
     * another.
     */
    fun defaultRegistry(): ExportTypeRegistry = ExportTypeRegistry(defaultConversions().toMutableMap())
}
