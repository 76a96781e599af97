/*
 * Maps Kotlin types seen by KSP to TypeScript type text and joins generator output into one
 * string. KNapiTsCodeGen keeps registered generators in one shared list. toJSType recurses into
 * map values, collection elements and function types, and the parameter and return helpers build
 * signatures on top of it.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSValueParameter
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KtTypes
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.canonicalName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isSuspend

internal object KNapiTsCodeGen: IKNapiCodeGenerator {
    /**
     * This is process-wide state: entries persist across generate() calls and are never removed,
     * so each added generator's text appears every time.
     */
    private val codegens = mutableListOf<IKNapiCodeGenerator>()
    override fun generate(): String {
        // Joined with no separator, then trimMargin strips leading whitespace plus | from each
        // line and drops blank first and last lines.
        return codegens.joinToString("") {
            it.generate()
        }.trimMargin()
    }

    fun addCodeGen(codegen: IKNapiCodeGenerator) {
        codegens.add(codegen)
    }

}

internal fun KSType.toJSType(): String {
    // Branches are tried in order and the first match wins, so Long and ULong become bigint before
    // the general number check is reached.
    val type = when {
        KtTypes.isULong(this) || KtTypes.isLong(this) -> "bigint"
        KtTypes.isBoolean(this) -> "boolean"
        KtTypes.isNumber(this) -> "number"
        KtTypes.isString(this) -> "string"
        KtTypes.isUnit(this) -> "void"
        KtTypes.isMap(this) -> {
            // Only the value type is converted and keys always become string, so Map<String,
            // Boolean> yields Record<string, boolean>.
            val mapValueType = this.arguments[1].type!!
            "Record<string, ${mapValueType.resolve().toJSType()}>"
        }

        KtTypes.isTypeAlias(this) -> {
            this.declaration.simpleName.asString()
        }

        KtTypes.isFunction(this) -> {
            // All type arguments but the last are parameters, named by index, and the last is the
            // return type, so (String, Boolean) -> Unit gives (arg0: string, arg1: boolean) =>
            // void.
            val params = arguments.subList(0, arguments.size - 1).mapIndexed { idx, arg ->
                "arg$idx: ${arg.type!!.resolve().toJSType()}"
            }.joinToString(", ")
            val jsReturnType = arguments.last().type!!.resolve().toJSType()
            if (isSuspendFunctionType) {
                "($params) => Promise<$jsReturnType>"
            } else {
                "($params) => $jsReturnType"
            }

        }

        KtTypes.isArrayBuffer(this) -> "ArrayBuffer"
        KtTypes.isByteArray(this) -> "ArrayBuffer"
        KtTypes.isLongArray(this) -> "BigInt64Array"
        KtTypes.isULongArray(this) -> "BigUint64Array"
        // Number arrays not named here fall back to Array<number>.
        KtTypes.isNumberArray(this) -> {
            when (this.declaration.simpleName.asString()) {
                "ShortArray" -> "Int16Array"
                "UByteArray" -> "Uint8Array"
                "IntArray" -> "Int32Array"
                "FloatArray" -> "Float32Array"
                "UShortArray" -> "Uint16Array"
                "UIntArray" -> "Uint32Array"
                else -> "Array<number>"
            }
        }
        this.declaration.simpleName.asString() == "DoubleArray" -> "Float64Array"
        this.declaration.simpleName.asString() == "BooleanArray" -> "Array<boolean>"

        KtTypes.isList(this) || KtTypes.isSet(this) -> {
            val collectionType = this.arguments[0].type!!
            "Array<${collectionType.resolve().toJSType()}>"
        }

        KtTypes.isAny(this) || KtTypes.isGenericType(this) -> "number | string | boolean | bigint | object"
        else -> this.declaration.canonicalName()
    }

    // Function types are parenthesised first so that | null applies to the whole type rather than
    // reading as a nullable return type.
    return if (this.isMarkedNullable) {
        if (KtTypes.isFunction(this)) {
            "($type) | null"
        } else {
            "$type | null"
        }
    } else {
        type
    }
}

internal fun KSValueParameter.toJSType(): String {
    // Throws on a parameter without a name.
    return "${this.name!!.asString()}: ${this.type.resolve().toJSType()}"
}

internal fun KSFunctionDeclaration.toJSReturnType(): String {
    // A missing return type maps to void, and suspend functions wrap the result in Promise.
    val r = this.returnType ?: return "void"
    val jsReturnType = r.resolve().toJSType()
    return if (this.isSuspend()) {
        "Promise<$jsReturnType>"
    } else {
        jsReturnType
    }
}

internal fun KSFunctionDeclaration.toCallJSParams(): String {
    return this.parameters.joinToString(", ") {
        it.toJSType()
    }
}
