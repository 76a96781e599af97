/*
 * Builds a compact string that encodes a type's shape from declaration simple names. List and set
 * types append their element's encoding, and maps append key then value. Function types encode
 * each parameter followed by its 1-based index, then an r-prefixed return type, then e plus the
 * count of parts. A nullable type gets a trailing 0.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common

import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSTypeReference

private fun nameMangling(
  arguments: List<KSTypeReference>,
  returnType: KSTypeReference?
): String {
  val asTypes = arguments.mapIndexed { index, argument ->
    "${argument.asNapiNameMangling()}${index + 1}"
  }.toMutableList()
  if (returnType != null) {
    asTypes.add("r${returnType.asNapiNameMangling()}")
  }
  // For example, if KtTypes.isFunction matches (Int, String) -> Unit, the parts are Int1, String2
  // and rUnit, giving Int1String2rUnite3.
  return asTypes.joinToString(prefix = "", postfix = "e${asTypes.size}", separator = "")
}

fun KSTypeReference.asNapiNameMangling(): String = resolve().asNapiNameMangling()

fun KSType.asNapiNameMangling(): String {
  val type = this.declaration.simpleName.asString()
  val result = if (KtTypes.isList(this) || KtTypes.isSet(this)) {
    val argType = this.arguments.first().type!!
    "$type${argType.asNapiNameMangling()}"
  } else if (KtTypes.isMap(this)) {
    val keyType = this.arguments.first().type!!
    val valueType = this.arguments.last().type!!
    "$type${keyType.asNapiNameMangling()}${valueType.asNapiNameMangling()}"
  } else if (KtTypes.isFunction(this)) {
    // The last type argument of a function type is treated as its return type, and every argument
    // before it as a parameter.
    val arguments = this.arguments.dropLast(1).map { it.type!! }
    val returnType = this.arguments.last().type
    nameMangling(arguments, returnType)
  } else {
    type
  }
  return if (this.isMarkedNullable) "${result}0" else result
}
