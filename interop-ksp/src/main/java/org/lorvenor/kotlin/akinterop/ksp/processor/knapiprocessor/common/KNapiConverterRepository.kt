/*
 * Decides, while generating code, how each value crossing between Kotlin and JS is converted, and
 * emits that choice as source text. Builtin types map to fixed KNapiBuiltinConverters references.
 * Any other type string is given a numbered member name (ret_N or prm_N), which is remembered in
 * maps held by the singleton; generateReturnRepository and generateParamRepository later emit
 * objects declaring those members. buildArgsLambda uses these pieces for a function's parameters.
 * The maps persist until clear is called, so numbering is shared by everything generated between
 * clears, and a repository only contains members requested before it is generated.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSTypeAlias
import com.google.devtools.ksp.symbol.KSTypeParameter
import com.google.devtools.ksp.symbol.KSTypeReference
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.canonicalName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isInterface
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportClass

/**
 * Builds the source of a lambda that takes the NAPI env and returns an array holding one converted
 * JS value per parameter, in declaration order. For example, if a parameter `count` has the type
 * text kotlin.Int, its element is `KNapiBuiltinConverters.K2A_INT.invoke(__napi_env, count)!!`.
 */
internal fun KSFunctionDeclaration.buildArgsLambda(): String {
  val envVar = KNapiEnvironment.NAPI_ENV_VAR_NAME
  // With no parameters the lambda still takes the env, but it returns an empty array and no
  // converter is looked up or registered.
  if (parameters.isEmpty()) {
    return "{ $envVar -> emptyArray() }"
  }
  // If the function has any type parameter, every non-builtin parameter goes to runtime converter
  // lookup, even parameters whose own type is not generic.
  val genericBackoff = typeParameters.isNotEmpty()
  val exprs = parameters.map { p ->
    val name = p.name!!.asString()
    val ktType = p.type.asKtType()
    // Branch order matters: a builtin converter wins even in generic functions, then runtime
    // typeOf resolution applies, then the inline direct path; when the direct path returns null,
    // the last branch registers a prm_N member.
    when {
      KNapiConverterRepository.hasPrebuiltParamConverter(ktType) ->
        "${KNapiConverterRepository.paramConverterExpr(ktType)}.invoke($envVar, $name)!!"
      genericBackoff ->
        // Generische Funktion: Konverter zur Laufzeit über typeOf auflösen
        "createKT2JSConverter(typeOf<$ktType>()).invoke($envVar, $name)!!"
      else ->
        KNapiConverterRepository.kt2jsParamDirectExpr(name, p.type, envVar)
          ?: "${KNapiConverterRepository.paramConverterExpr(ktType)}.invoke($envVar, $name)!!"
    }
  }
  // Expressions are joined in parameter order, so each array index matches its parameter index.
  return "{ $envVar -> arrayOf(${exprs.joinToString(", ")}) }"
}

object KNapiConverterRepository {

    /**
     * Fixed JS→KT converters keyed by type text. Nullable types get a separate _N converter,
     * except Unit?, which reuses UNIT.
     */
    private val PREBUILT_RETURN_REFS: Map<String, String> = mapOf(
        "kotlin.Any" to "KNapiBuiltinConverters.ANY",
        "kotlin.Any?" to "KNapiBuiltinConverters.ANY_N",
        "kotlin.Unit" to "KNapiBuiltinConverters.UNIT",
        "kotlin.Unit?" to "KNapiBuiltinConverters.UNIT",
        "kotlin.Char" to "KNapiBuiltinConverters.CHAR",
        "kotlin.Char?" to "KNapiBuiltinConverters.CHAR_N",
        "kotlin.Byte" to "KNapiBuiltinConverters.BYTE",
        "kotlin.Byte?" to "KNapiBuiltinConverters.BYTE_N",
        "kotlin.UByte" to "KNapiBuiltinConverters.UBYTE",
        "kotlin.UByte?" to "KNapiBuiltinConverters.UBYTE_N",
        "kotlin.Short" to "KNapiBuiltinConverters.SHORT",
        "kotlin.Short?" to "KNapiBuiltinConverters.SHORT_N",
        "kotlin.UShort" to "KNapiBuiltinConverters.USHORT",
        "kotlin.UShort?" to "KNapiBuiltinConverters.USHORT_N",
        "kotlin.Int" to "KNapiBuiltinConverters.INT",
        "kotlin.Int?" to "KNapiBuiltinConverters.INT_N",
        "kotlin.UInt" to "KNapiBuiltinConverters.UINT",
        "kotlin.UInt?" to "KNapiBuiltinConverters.UINT_N",
        "kotlin.Long" to "KNapiBuiltinConverters.LONG",
        "kotlin.Long?" to "KNapiBuiltinConverters.LONG_N",
        "kotlin.ULong" to "KNapiBuiltinConverters.ULONG",
        "kotlin.ULong?" to "KNapiBuiltinConverters.ULONG_N",
        "kotlin.Float" to "KNapiBuiltinConverters.FLOAT",
        "kotlin.Float?" to "KNapiBuiltinConverters.FLOAT_N",
        "kotlin.Double" to "KNapiBuiltinConverters.DOUBLE",
        "kotlin.Double?" to "KNapiBuiltinConverters.DOUBLE_N",
        "kotlin.Boolean" to "KNapiBuiltinConverters.BOOLEAN",
        "kotlin.Boolean?" to "KNapiBuiltinConverters.BOOLEAN_N",
        "kotlin.String" to "KNapiBuiltinConverters.STRING",
        "kotlin.String?" to "KNapiBuiltinConverters.STRING_N",
        "kotlin.ByteArray" to "KNapiBuiltinConverters.BYTE_ARRAY",
        "kotlin.ByteArray?" to "KNapiBuiltinConverters.BYTE_ARRAY_N",
        "kotlin.UByteArray" to "KNapiBuiltinConverters.UBYTE_ARRAY",
        "kotlin.UByteArray?" to "KNapiBuiltinConverters.UBYTE_ARRAY_N",
        "kotlin.ShortArray" to "KNapiBuiltinConverters.SHORT_ARRAY",
        "kotlin.ShortArray?" to "KNapiBuiltinConverters.SHORT_ARRAY_N",
        "kotlin.UShortArray" to "KNapiBuiltinConverters.USHORT_ARRAY",
        "kotlin.UShortArray?" to "KNapiBuiltinConverters.USHORT_ARRAY_N",
        "kotlin.IntArray" to "KNapiBuiltinConverters.INT_ARRAY",
        "kotlin.IntArray?" to "KNapiBuiltinConverters.INT_ARRAY_N",
        "kotlin.UIntArray" to "KNapiBuiltinConverters.UINT_ARRAY",
        "kotlin.UIntArray?" to "KNapiBuiltinConverters.UINT_ARRAY_N",
        "kotlin.LongArray" to "KNapiBuiltinConverters.LONG_ARRAY",
        "kotlin.LongArray?" to "KNapiBuiltinConverters.LONG_ARRAY_N",
        "kotlin.ULongArray" to "KNapiBuiltinConverters.ULONG_ARRAY",
        "kotlin.ULongArray?" to "KNapiBuiltinConverters.ULONG_ARRAY_N",
        "kotlin.FloatArray" to "KNapiBuiltinConverters.FLOAT_ARRAY",
        "kotlin.FloatArray?" to "KNapiBuiltinConverters.FLOAT_ARRAY_N",
        "kotlin.DoubleArray" to "KNapiBuiltinConverters.DOUBLE_ARRAY",
        "kotlin.DoubleArray?" to "KNapiBuiltinConverters.DOUBLE_ARRAY_N",
        "kotlin.BooleanArray" to "KNapiBuiltinConverters.BOOLEAN_ARRAY",
        "kotlin.BooleanArray?" to "KNapiBuiltinConverters.BOOLEAN_ARRAY_N",
    )

    /**
     * Fixed KT→JS converters. Here a nullable key and its non-null key share one K2A_ converter. A
     * type whose text does not match a key exactly misses this table and falls back to a generated
     * member.
     */
    private val PREBUILT_PARAM_REFS: Map<String, String> = mapOf(
        "kotlin.Any" to "KNapiBuiltinConverters.K2A_ANY",
        "kotlin.Any?" to "KNapiBuiltinConverters.K2A_ANY",
        "kotlin.Unit" to "KNapiBuiltinConverters.K2A_UNIT",
        "kotlin.Unit?" to "KNapiBuiltinConverters.K2A_UNIT",
        "kotlin.Char" to "KNapiBuiltinConverters.K2A_CHAR",
        "kotlin.Char?" to "KNapiBuiltinConverters.K2A_CHAR",
        "kotlin.Byte" to "KNapiBuiltinConverters.K2A_BYTE",
        "kotlin.Byte?" to "KNapiBuiltinConverters.K2A_BYTE",
        "kotlin.UByte" to "KNapiBuiltinConverters.K2A_UBYTE",
        "kotlin.UByte?" to "KNapiBuiltinConverters.K2A_UBYTE",
        "kotlin.Short" to "KNapiBuiltinConverters.K2A_SHORT",
        "kotlin.Short?" to "KNapiBuiltinConverters.K2A_SHORT",
        "kotlin.UShort" to "KNapiBuiltinConverters.K2A_USHORT",
        "kotlin.UShort?" to "KNapiBuiltinConverters.K2A_USHORT",
        "kotlin.Int" to "KNapiBuiltinConverters.K2A_INT",
        "kotlin.Int?" to "KNapiBuiltinConverters.K2A_INT",
        "kotlin.UInt" to "KNapiBuiltinConverters.K2A_UINT",
        "kotlin.UInt?" to "KNapiBuiltinConverters.K2A_UINT",
        "kotlin.Long" to "KNapiBuiltinConverters.K2A_LONG",
        "kotlin.Long?" to "KNapiBuiltinConverters.K2A_LONG",
        "kotlin.ULong" to "KNapiBuiltinConverters.K2A_ULONG",
        "kotlin.ULong?" to "KNapiBuiltinConverters.K2A_ULONG",
        "kotlin.Float" to "KNapiBuiltinConverters.K2A_FLOAT",
        "kotlin.Float?" to "KNapiBuiltinConverters.K2A_FLOAT",
        "kotlin.Double" to "KNapiBuiltinConverters.K2A_DOUBLE",
        "kotlin.Double?" to "KNapiBuiltinConverters.K2A_DOUBLE",
        "kotlin.Boolean" to "KNapiBuiltinConverters.K2A_BOOLEAN",
        "kotlin.Boolean?" to "KNapiBuiltinConverters.K2A_BOOLEAN",
        "kotlin.String" to "KNapiBuiltinConverters.K2A_STRING",
        "kotlin.String?" to "KNapiBuiltinConverters.K2A_STRING",
        "kotlin.ByteArray" to "KNapiBuiltinConverters.K2A_BYTE_ARRAY",
        "kotlin.ByteArray?" to "KNapiBuiltinConverters.K2A_BYTE_ARRAY",
        "kotlin.UByteArray" to "KNapiBuiltinConverters.K2A_UBYTE_ARRAY",
        "kotlin.UByteArray?" to "KNapiBuiltinConverters.K2A_UBYTE_ARRAY",
        "kotlin.ShortArray" to "KNapiBuiltinConverters.K2A_SHORT_ARRAY",
        "kotlin.ShortArray?" to "KNapiBuiltinConverters.K2A_SHORT_ARRAY",
        "kotlin.UShortArray" to "KNapiBuiltinConverters.K2A_USHORT_ARRAY",
        "kotlin.UShortArray?" to "KNapiBuiltinConverters.K2A_USHORT_ARRAY",
        "kotlin.IntArray" to "KNapiBuiltinConverters.K2A_INT_ARRAY",
        "kotlin.IntArray?" to "KNapiBuiltinConverters.K2A_INT_ARRAY",
        "kotlin.UIntArray" to "KNapiBuiltinConverters.K2A_UINT_ARRAY",
        "kotlin.UIntArray?" to "KNapiBuiltinConverters.K2A_UINT_ARRAY",
        "kotlin.LongArray" to "KNapiBuiltinConverters.K2A_LONG_ARRAY",
        "kotlin.LongArray?" to "KNapiBuiltinConverters.K2A_LONG_ARRAY",
        "kotlin.ULongArray" to "KNapiBuiltinConverters.K2A_ULONG_ARRAY",
        "kotlin.ULongArray?" to "KNapiBuiltinConverters.K2A_ULONG_ARRAY",
        "kotlin.FloatArray" to "KNapiBuiltinConverters.K2A_FLOAT_ARRAY",
        "kotlin.FloatArray?" to "KNapiBuiltinConverters.K2A_FLOAT_ARRAY",
        "kotlin.DoubleArray" to "KNapiBuiltinConverters.K2A_DOUBLE_ARRAY",
        "kotlin.DoubleArray?" to "KNapiBuiltinConverters.K2A_DOUBLE_ARRAY",
        "kotlin.BooleanArray" to "KNapiBuiltinConverters.K2A_BOOLEAN_ARRAY",
        "kotlin.BooleanArray?" to "KNapiBuiltinConverters.K2A_BOOLEAN_ARRAY",
    )

    /**
     * Maps type text to a generated member name. LinkedHashMap keeps insertion order, so members
     * are emitted in the order they were first requested, with ascending numbers.
     */
    private val returnByName = LinkedHashMap<String, String>()
    private val paramByName = LinkedHashMap<String, String>()

    /**
     * After this, requests restart at ret_0 and prm_0, and both repositories generate empty
     * strings until new types are requested.
     */
    fun clear() {
        returnByName.clear()
        paramByName.clear()
    }

    fun hasPrebuiltParamConverter(ktType: String): Boolean =
        PREBUILT_PARAM_REFS.containsKey(ktType)

    /**
     * Unlike paramConverterExpr, this returns null instead of registering a member, so the element
     * path can try other shapes.
     */
    fun prebuiltParamRefOrNull(ktType: String): String? =
        PREBUILT_PARAM_REFS[ktType]

    /** Expression for a JS→KT (return converter) generated member reference. */
    fun returnConverterExpr(ktType: String): String {
        // Prebuilt references return early and are never registered, so they never appear in the
        // generated object.
        PREBUILT_RETURN_REFS[ktType]?.let { return it }
        // The index is the map size before insertion, and a repeated type gets its existing name
        // back. For example, requesting Foo, Bar, Foo yields ret_0, ret_1, ret_0.
        val name = returnByName.getOrPut(ktType) { "ret_${returnByName.size}" }
        return "KNapiGeneratedReturnConverters.$name"
    }

    /** Expression for a KT→JS (param converter) generated member reference. */
    fun paramConverterExpr(ktType: String): String {
        PREBUILT_PARAM_REFS[ktType]?.let { return it }
        // Numbering uses a separate map from the return side, so prm_0 and ret_0 can name
        // different types.
        val name = paramByName.getOrPut(ktType) { "prm_${paramByName.size}" }
        return "KNapiGeneratedParamConverters.$name"
    }

    /**
     * True once any non-prebuilt return type has been requested since the last clear.
     */
    fun hasReturnMembers(): Boolean = returnByName.isNotEmpty()

    fun hasParamMembers(): Boolean = paramByName.isNotEmpty()

    /**
     * Only types registered by earlier returnConverterExpr calls become members, so this must run
     * after all of those calls.
     */
    fun generateReturnRepository(): String =
        generate("KNapiGeneratedReturnConverters", "JS2KTConverter", "createJS2KTConverter", returnByName)

    fun generateParamRepository(): String =
        generate("KNapiGeneratedParamConverters", "KT2JSConverter", "createKT2JSConverter", paramByName)

    private fun generate(
        objectName: String,
        converterType: String,
        factory: String,
        byName: Map<String, String>,
    ): String {
        // An empty map yields an empty string instead of an empty object declaration.
        if (byName.isEmpty()) return ""
        // The type text is inserted verbatim into typeOf, so it must be valid Kotlin type syntax.
        // For example, the entry ("List<Foo>", "prm_0") becomes `val prm_0: KT2JSConverter =
        // createKT2JSConverter(typeOf<List<Foo>>())`.
        val members = byName.entries.joinToString("\n") { (ktType, name) ->
            "    val $name: $converterType = $factory(typeOf<$ktType>())"
        }
        // trimMargin drops the blank first and last lines and strips up to each '|'. Member lines
        // after the first have no '|' and are left as they are, so the result starts and ends with
        // an empty line around the object.
        return """
        |
        |object $objectName {
        |$members
        |}
        |
        """.trimMargin()
    }

    /**
     * These qualified names are compared against declarations only after typealiases have been
     * expanded.
     */
    private const val LIST_QUALIFIED = "kotlin.collections.List"
    private const val MUTABLE_LIST_QUALIFIED = "kotlin.collections.MutableList"
    private const val ARKPROXY_QUALIFIED = "org.lorvenor.kotlin.akinterop.types.ArkProxy"

    /**
     * Inline KT→JS expression for a single parameter, or null if the type isn't supported by the
     * direct path. Covers Lists of supported elements, @napi-export classes (via NapiObject.toNapi)
     * and function-typed callbacks.
     */
    fun kt2jsParamDirectExpr(paramName: String, typeRef: KSTypeReference, envVar: String = KNapiEnvironment.NAPI_ENV_VAR_NAME): String? {
        // The type text drives the nullability check and the typeOf argument, while the resolved
        // type drives the shape tests below.
        val ktType = typeRef.asKtType()
        // Nullability is read from the trailing ? of the text; a nullable parameter gets a guard
        // that emits getArkNull instead of converting.
        val nullable = ktType.endsWith("?")
        // Expanding aliases lets an alias of List or of a function type take the same branch as
        // the underlying type.
        val resolved = typeRef.resolve().expandAliases()
        // List<T> / MutableList<T> -> toNapiArray with a per-element converter.
        if (resolved.isKotlinList()) {
            // A missing element type, or an element type with no converter, makes the whole
            // parameter unsupported, and buildArgsLambda then registers a prm_N member instead.
            val elem = resolved.arguments.getOrNull(0)?.type ?: return null
            val elemConv = elementConverterExpr(elem, 1) ?: return null
            val core = "toNapiArray($envVar, $paramName as List<Any?>, $elemConv)"
            // For a nullable parameter xs this emits `if (xs == null) getArkNull(__napi_env!!)
            // else toNapiArray(__napi_env, xs as List<Any?>, <elemConv>)!!`.
            return if (nullable) "if ($paramName == null) getArkNull($envVar!!) else $core!!" else "$core!!"
        }
        // Callback (n)arrows -> KNapiKtNapiCallbackBinder(arrow, typeOf<exact callback type>()).toNapiFunction.
        callbackArity(resolved)?.let {
            // The full type text, not just the arity, goes into typeOf, so the binder receives the
            // exact callback signature.
            val core = "KNapiKtNapiCallbackBinder($paramName, typeOf<$ktType>()).toNapiFunction($envVar!!)"
            return if (nullable) "if ($paramName == null) getArkNull($envVar!!) else $core!!" else "$core!!"
        }
        // @napi-export class -> NapiObject.toNapi.
        exportedClassRef(resolved)?.let { (qn, sn) ->
            val core = "NapiObject.toNapi($envVar, $paramName, resolveDefinedClass($envVar, \"$qn\", \"$sn\"))"
            // At run time the class is looked up by its qualified and canonical names through
            // resolveDefinedClass.
            return if (nullable) "if ($paramName == null) getArkNull($envVar!!) else $core!!" else "$core!!"
        }
        // Lists, callbacks and exported classes are the only shapes handled here.
        return null
    }

    /**
     * Element converter for a List<T> element: a prebuilt reference for builtin types, otherwise a
     * `{ e, v -> ... }` lambda with depth-suffixed names to avoid shadowing in nested Lists.
     * Returns null if the element type isn't supported.
     */
    private fun elementConverterExpr(elementRef: KSTypeReference, depth: Int): String? {
        // Element types get the same alias expansion as top-level parameters; depth starts at 1
        // and grows by one for each nested List.
        val resolved = elementRef.resolve().expandAliases()
        // Generic type parameter (e.g. List<T> inside a generic class): not convertible.
        if (resolved.declaration is KSTypeParameter) return null
        val ktType = elementRef.asKtType()
        prebuiltParamRefOrNull(ktType)?.let { return it } // builtin leaf (String/Int/Boolean/...)
        // Lambda parameter names carry the depth, so nested lambdas declare distinct names.
        val e = "e$depth"; val v = "v$depth"
        // List<T> element -> wrap the nested toNapiArray call.
        if (resolved.isKotlinList()) {
            val inner = resolved.arguments.getOrNull(0)?.type ?: return null
            // If any nested level is unsupported, the whole chain returns null.
            val innerConv = elementConverterExpr(inner, depth + 1) ?: return null
            // For List<List<Int>>, where Int matches its K2A_INT entry, the top-level call gets `{
            // e1, v1 -> toNapiArray(e1, v1 as List<Any?>, KNapiBuiltinConverters.K2A_INT) }`.
            return "{ $e, $v -> toNapiArray($e, $v as List<Any?>, $innerConv) }"
        }
        // (n)arrow-callback element (e.g. List<(String,String)->String>) -> the callback binder.
        callbackArity(resolved)?.let {
            // This is the same binder as the top-level callback path, applied to each element with
            // the element's own type text.
            return "{ $e, $v -> KNapiKtNapiCallbackBinder($v, typeOf<$ktType>()).toNapiFunction($e!!) }"
        }
        // @napi-export class element -> NapiObject.toNapi.
        exportedClassRef(resolved)?.let { (qn, sn) ->
            return "{ $e, $v -> NapiObject.toNapi($e, $v, resolveDefinedClass($e, \"$qn\", \"$sn\")) }"
        }
        // Null propagates up through every enclosing List level.
        return null
    }

    /** Resolve chained typealiases to the underlying KSType. */
    private fun KSType.expandAliases(): KSType {
        var t = this
        // Loops because an alias may point at another alias; each step resolves the alias's target
        // type reference.
        while (t.declaration is KSTypeAlias) t = (t.declaration as KSTypeAlias).type.resolve()
        return t
    }

    /**
     * Only List and MutableList match by qualified name; other collections such as Set fail this
     * test.
     */
    private fun KSType.isKotlinList(): Boolean =
        declaration.qualifiedName?.asString()?.let { it == LIST_QUALIFIED || it == MUTABLE_LIST_QUALIFIED } == true

    /**
     * If this KS type is a FunctionN / SuspendFunctionN with arity 0..10, that arity; null otherwise.
     * Shared by the top-level param path and the element-converter path.
     */
    private fun callbackArity(type: KSType): Int? {
        // A declaration with no qualified name is never treated as a callback.
        val qn = type.declaration.qualifiedName?.asString() ?: return null
        // The prefix is removed before parsing, so the rest of the name must be a plain number.
        val prefix = when {
            qn.startsWith("kotlin.coroutines.SuspendFunction") -> "kotlin.coroutines.SuspendFunction"
            qn.startsWith("kotlin.Function") -> "kotlin.Function"
            else -> return null
        }
        // kotlin.Function2 gives 2. kotlin.Function22 parses to 22 but the range check drops it,
        // and a non-numeric suffix gives null.
        val arity = qn.removePrefix(prefix).toIntOrNull() ?: return null
        return arity.takeIf { it in 0..10 }
    }

    /**
     * If this KS type is a non-generic, non-interface @napi-export class other than ArkProxy,
     * returns its qualified and exported name; null otherwise.
     */
    private fun exportedClassRef(type: KSType): Pair<String, String>? {
        // Only class declarations qualify, so a type parameter, for example, yields null.
        val decl = type.declaration as? KSClassDeclaration ?: return null
        if (decl.qualifiedName?.asString() == ARKPROXY_QUALIFIED) return null
        // Generic classes are not handled by the direct path.
        if (decl.typeParameters.isNotEmpty()) return null
        // Interfaces are not handled by the direct path.
        if (decl.isInterface()) return null
        if (!decl.isNapiExportClass()) return null
        val qn = decl.qualifiedName?.asString() ?: return null
        // The qualified name is used for lookup, and canonicalName supplies the exported name
        // passed to resolveDefinedClass.
        return qn to decl.canonicalName()
    }

}
