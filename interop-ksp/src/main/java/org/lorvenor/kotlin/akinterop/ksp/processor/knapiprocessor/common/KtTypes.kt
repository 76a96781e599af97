/*
 * Classifies KSP types for the interop generator by comparing the declaration's simple name, or in
 * two checks its qualified name, against fixed strings. The composite checks isPrimitive, isNumber
 * and isArray only OR the single checks together. KSType.declaration is the same for T and T?, so
 * nullability never changes a result.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common

import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSTypeAlias
import com.google.devtools.ksp.symbol.KSTypeParameter

object KtTypes {
  /**
   * Only the simple name is compared, so a declaration named String in any package passes, as in
   * every simple-name check here. If the declaration is a KSTypeAlias, the alias's own name is the
   * one compared.
   */
  fun isString(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "String"
  }

  fun isByte(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Byte"
  }

  fun isUByte(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "UByte"
  }

  fun isShort(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Short"
  }

  fun isUShort(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "UShort"
  }

  fun isInt(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Int"
  }

  fun isUInt(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "UInt"
  }

  fun isLong(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Long"
  }

  fun isULong(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "ULong"
  }

  fun isDouble(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Double"
  }

  fun isFloat(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Float"
  }

  fun isBoolean(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Boolean"
  }

  fun isUnit(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Unit"
  }

  /**
   * Accepts nine kinds: Short, Int and Long with their unsigned forms, plus Float, Double and
   * Boolean. Byte and UByte are not among them.
   */
  fun isPrimitive(type: KSType): Boolean {
    return isShort(type) ||
      isUShort(type) ||
      isInt(type) ||
      isUInt(type) ||
      isLong(type) ||
      isULong(type) ||
      isFloat(type) ||
      isDouble(type) ||
      isBoolean(type)
  }

  fun isAny(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "Any"
  }

  /**
   * True for a reference to a type parameter, such as T in fun <T> f(x: T).
   */
  fun isGenericType(type: KSType): Boolean {
    return type.declaration is KSTypeParameter
  }

  fun isFunction(type: KSType): Boolean {
    return type.isFunctionType || type.isSuspendFunctionType
  }

  fun isULongArray(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "ULongArray"
  }

  fun isLongArray(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "LongArray"
  }

  /**
   * Only the eight names listed count. ByteArray has its own check, isByteArray.
   */
  fun isNumberArray(type: KSType): Boolean {
    val types = listOf(
      "UIntArray",
      "UShortArray",
      "ULongArray",
      "ShortArray",
      "IntArray",
      "LongArray",
      "UByteArray",
      "FloatArray"
    )
    return types.contains(type.declaration.simpleName.asString())
  }

  fun isSet(type: KSType): Boolean {
    return listOf("Set", "MutableSet").contains(type.declaration.simpleName.asString())
  }

  fun isMap(type: KSType): Boolean {
    return listOf("Map", "MutableMap").contains(type.declaration.simpleName.asString())
  }

  fun isMutableMap(type: KSType): Boolean {
    return listOf("MutableMap").contains(type.declaration.simpleName.asString())
  }

  fun isList(type: KSType): Boolean {
    return listOf("List", "MutableList", "Array", "ArrayList").contains(type.declaration.simpleName.asString())
  }

  /**
   * Covers number arrays, list-like types and sets. Maps and ByteArray give false.
   */
  fun isArray(type: KSType): Boolean {
    return isNumberArray(type) || isList(type) || isSet(type)
  }

  fun isByteArray(type: KSType): Boolean {
    return type.declaration.simpleName.asString() == "ByteArray"
  }


  /**
   * Uses the qualified name, so only that exact class matches. A declaration without a qualified
   * name, such as a local class, yields null and so false.
   */
  fun isArrayBuffer(type: KSType): Boolean {
    val qualifiedName = type.declaration.qualifiedName
    return qualifiedName?.asString() == "org.lorvenor.kotlin.akinterop.types.ArrayBuffer"
  }

  /**
   * Same as isPrimitive plus Byte and UByte, eleven kinds in all.
   */
  fun isNumber(type: KSType): Boolean {
    return isByte(type) ||
      isUByte(type) ||
      isShort(type) ||
      isUShort(type) ||
      isInt(type) ||
      isUInt(type) ||
      isLong(type) ||
      isULong(type) ||
      isFloat(type) ||
      isDouble(type) ||
      isBoolean(type)
  }

  /**
   * True when the type carries any type argument. For example, List<Int> has one and Map<K, V> has
   * two, while a plain Int has none.
   */
  fun hasGenericType(type: KSType): Boolean {
    return type.arguments.isNotEmpty()
  }
  fun isTypeAlias(type: KSType): Boolean {
    return type.declaration is KSTypeAlias
  }

  /**
   * Matches the exact qualified name kotlin.Throwable only. A subclass has a different qualified
   * name and returns false.
   */
  fun isWhiteList(type: KSType): Boolean {
    val qualifiedName = type.declaration.qualifiedName
    return listOf("kotlin.Throwable").contains(qualifiedName?.asString())
  }
}
