package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

import com.google.devtools.ksp.symbol.KSType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KtTypes
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType

/**
 * Builds Kotlin expression strings that convert values between Kotlin and ArkTS
 * for generated bridge code.
 */
object BridgeTypeCodegen {

    /**
     * Returns a Kotlin expression String that converts a Kotlin value to an ArkValue.
     * @param envVar the Napi environment variable name (e.g. "env")
     * @param valueVar the Kotlin value variable name (e.g. "x")
     * @param type the KSType of the Kotlin value
     */
    fun arkValueExpr(envVar: String, valueVar: String, type: KSType): String {
        val isNull = type.isMarkedNullable
        val base = when {
            KtTypes.isString(type) -> "ArkString.create($envVar, $valueVar)"
            KtTypes.isInt(type) || KtTypes.isUInt(type) -> "ArkNumber.create($envVar, $valueVar)"
            // Here both Long and ULong map to ArkBigInt. In arkValueExprFromKotlinType only Long
            // does.
            KtTypes.isLong(type) || KtTypes.isULong(type) -> "ArkBigInt.create($envVar, $valueVar)"
            KtTypes.isFloat(type) || KtTypes.isDouble(type) -> "ArkNumber.create($envVar, $valueVar)"
            KtTypes.isBoolean(type) -> "ArkBoolean.create($envVar, $valueVar)"
            // Unit always maps to undefined, and valueVar is not read.
            KtTypes.isUnit(type) -> "ArkValue($envVar, getArkUndefined($envVar))"
            else -> "ArkValue($envVar, convertKTValueToJSValue($envVar, $valueVar, typeOf<${toKtTypeLiteral(type)}>())!!)"
        }
        // For nullable types the base expression sits only in the else branch, so the value there
        // is smart-cast to non-null and null becomes ArkTS undefined.
        return if (isNull) {
            "if ($valueVar == null) ArkValue($envVar, getArkUndefined($envVar)) else $base"
        } else {
            base
        }
    }

    /**
     * Generates the arrayOf(...) expression for a list of params.
     * Returns "emptyArray()" for empty list.
     */
    fun arkValueArrayExpr(envVar: String, params: List<BridgeParamInfo>): String {
        if (params.isEmpty()) return "emptyArray()"
        val exprs = params.joinToString(", ") { p ->
            arkValueExprFromKotlinType(envVar, p.name, p.runtimeKotlinType)
        }
        // For params x: kotlin.Int and s: kotlin.String this gives "arrayOf(ArkNumber.create(env,
        // x), ArkString.create(env, s))".
        return "arrayOf($exprs)"
    }

    /**
     * Returns a Kotlin expression that converts a Kotlin value (by its kotlin type name) to ArkValue.
     * For unknown/struct types, delegates to convertKTValueToJSValue with the generated Kotlin type literal.
     */
    fun arkValueExprFromKotlinType(envVar: String, valueVar: String, kotlinType: String): String {
        // Nullability comes only from a trailing "?", so "kotlin.Int?" uses the kotlin.Int branch
        // wrapped in a null check.
        val isNull = kotlinType.endsWith("?")
        val base = when (kotlinType.removeSuffix("?")) {
            "kotlin.String" -> "ArkString.create($envVar, $valueVar)"
            "kotlin.Int", "kotlin.UInt" -> "ArkNumber.create($envVar, $valueVar)"
            "kotlin.Long" -> "ArkBigInt.create($envVar, $valueVar)"
            "kotlin.ULong" -> "ArkNumber.create($envVar, $valueVar)"
            "kotlin.Float", "kotlin.Double" -> "ArkNumber.create($envVar, $valueVar)"
            "kotlin.Boolean" -> "ArkBoolean.create($envVar, $valueVar)"
            "kotlin.Unit" -> "ArkValue($envVar, getArkUndefined($envVar))"
            // All other types go through convertKTValueToJSValue with their type literal.
            else -> {
                "ArkValue($envVar, convertKTValueToJSValue($envVar, $valueVar, typeOf<${kotlinType}>()!!)!!)"
            }
        }
        return if (isNull) {
            "if ($valueVar == null) ArkValue($envVar, getArkUndefined($envVar)) else $base"
        } else {
            base
        }
    }

    /**
     * Returns a Kotlin expression that converts a nativeInvoke result to the target Kotlin type.
     * @param runtimeKotlinType the type used for the runtime typeOf<...>() lookup; defaults to [kotlinType]
     */
    fun napiToKtExpr(
        resultVar: String,
        envVar: String,
        kotlinType: String,
        runtimeKotlinType: String = kotlinType
    ): String {
        val isNull = kotlinType.endsWith("?")
        val base = kotlinType.removeSuffix("?")
        val conv = when (base) {
            "kotlin.String" -> "$resultVar.toKString($envVar)"
            "kotlin.Int" -> "$resultVar.toKInt($envVar)"
            "kotlin.UInt" -> "$resultVar.toKUInt($envVar)"
            "kotlin.Long" -> "$resultVar.toKBigInt($envVar)"
            "kotlin.ULong" -> "$resultVar.toKULong($envVar)"
            "kotlin.Float" -> "$resultVar.toKFloat($envVar)"
            "kotlin.Double" -> "$resultVar.toKDouble($envVar)"
            "kotlin.Boolean" -> "$resultVar.toKBoolean($envVar)"
            "kotlin.Unit" -> "Unit"
            else -> {
                // Generic fallback: convertJSValueToKTValue + cast to the target type.
                // Types involving a type parameter are cast through `as Any as`.
                val runtimeType = runtimeKotlinType.removeSuffix("?")
                // A nullable target keeps its "?" so a null conversion result passes the cast, for
                // example "Foo?" versus "Foo".
                val asType = if (isNull) kotlinType else base
                // The runtime lookup always uses the non-null form of runtimeKotlinType, even when
                // the target type is nullable.
                val ktCast = "convertJSValueToKTValue($envVar, $resultVar, typeOf<${runtimeType}>())"
                if (needsUncheckedGenericCast(asType)) {
                    "$ktCast as Any as $asType"
                } else {
                    "$ktCast as $asType"
                }
            }
        }
        return when {
            isNull -> conv
            base == "kotlin.Unit" -> conv
            else -> conv
        }
    }

    /**
     * True for a bare type parameter name, or one directly after '<'. For example, "T1?" and
     * "Set<T>" give true, but "kotlin.String" and "Map<String, T>" give false.
     */
    fun needsUncheckedGenericCast(kotlinType: String): Boolean {
        // Type parameters: T, T0, T1, ..., possibly followed by ?
        if (kotlinType.matches(Regex("T\\d*\\??"))) return true
        // A type parameter directly after '<', e.g. Set<T>
        if (kotlinType.contains(Regex("<\\s*T\\d*"))) return true
        return false
    }

    /**
     * Converts a KSType into a Kotlin type literal string suitable for inline typeOf<T>().
     * Uses the declaration's qualified name, falling back to its simple name.
     */
    private fun toKtTypeLiteral(type: KSType): String {
        // The literal is the declaration name, its type arguments as asKtType renders the bridge's
        // other types (a star projection as "*") and "?". The simple name is used when the
        // declaration has no qualified name.
        val base = type.declaration.qualifiedName?.asString()
            ?: type.declaration.simpleName.asString()
        val args = if (type.arguments.isEmpty()) "" else type.arguments.joinToString(", ", "<", ">") { arg ->
            arg.type?.let { "${arg.variance.label} ${it.asKtType()}".trim() } ?: "*"
        }
        val nullable = if (type.isMarkedNullable) "?" else ""
        return "$base$args$nullable"
    }
}
