package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isArkProxy

/**
 * Recursively generates `fromNapi` and `toNapi` expressions for Kotlin collection types (`List<T>`, `Set<T>`,
 * `MutableList<T>`, `MutableSet<T>`).
 *
 * Arrays are converted with the `arkArrayToKList*` and `toArkArray` extension functions. Sets need an extra
 * `toSet()` post-step when reading and a `toList()` pre-step when writing.
 *
 * Nullable **elements** use [arkArrayToKListNullable] so the resulting list is a `List<T?>`.
 *
 * Each level of recursion uses uniquely-named lambda parameters (`e1/v1`, `e2/v2`, …) so that a
 * generated `List<List<T>>` type does not shadow any outer variable names.
 */
internal object CollectionCodegen {

    /**
     * Only these four FQNs count as collections. Other collection types such as Map are not
     * matched by isCollection.
     */
    private val listSetFqns = setOf(
        "kotlin.collections.List",
        "kotlin.collections.MutableList",
        "kotlin.collections.Set",
        "kotlin.collections.MutableSet",
    )

    /**
     * This is a subset of listSetFqns. These get the extra toSet() when reading and toList() when
     * writing.
     */
    private val setFqns = setOf(
        "kotlin.collections.Set",
        "kotlin.collections.MutableSet",
    )

    fun isCollection(fqn: String): Boolean = fqn in listSetFqns

    fun isSet(fqn: String): Boolean = fqn in setFqns

    /**
     * Returns true if [resolvedType] is a registered type, an ArkProxy class, or a collection whose
     * element chain can be fully converted, recursing through nested collections.
     * Nullability is ignored — this is a structural check.
     */
    fun isTypeSupported(resolvedType: KSType, typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry()): Boolean {
        // A declaration with no qualified name is always reported unsupported.
        val fqn = resolvedType.declaration.qualifiedName?.asString() ?: return false
        if (typeRegistry.isSupported(fqn)) return true
        // A non-collection type that is not registered is supported only if its declaration is a
        // class marked as ArkProxy.
        if (!isCollection(fqn)) return (resolvedType.declaration as? KSClassDeclaration)?.isArkProxy() == true
        // Only the first type argument is checked. A missing argument or a star projection, whose
        // type is null, makes the collection unsupported.
        val elementType = resolvedType.arguments.firstOrNull()?.type?.resolve() ?: return false
        return isTypeSupported(elementType, typeRegistry)
    }

    /**
     * Builds a `fromNapi` expression body like
     * `p0.arkArrayToKList(env) { e1, v1 -> v1.toBoolean() }`
     * for a collection [type] with ArkTS array [valueVar].
     *
     * @param envVar    Expression for the environment to pass to napi helpers.
     * @param depth     Recursion depth; 1 for the outermost call, incremented for each nested level.
     *                  Used to generate unique `e<depth>` / `v<depth>` parameter names.
     * @param napiImports  Accumulates the helper names that must be imported.
     */
    fun buildFromNapiExpr(
        type: ExportType,
        envVar: String,
        valueVar: String,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
        depth: Int = 1,
    ): String {
        // The depth suffix keeps lambda names unique. For List<List<Int>> the outer lambda uses
        // e1/v1 and the inner one uses e2/v2.
        val eVar = "e$depth"
        val vVar = "v$depth"
        val typeArg = type.arguments.firstOrNull()
            ?: run {
                // Untyped `List` / `MutableList` / `Set` / `MutableSet` (no <T>):
                // elements are passed through unchanged.
                napiImports.add("arkArrayToKList")
                return "$valueVar.arkArrayToKList($envVar) { $eVar, $vVar -> $vVar }"
            }
        // The helper is chosen by the element's nullability, not by the nullability of the
        // collection itself.
        val helperName = if (typeArg.nullable) "arkArrayToKListNullable" else "arkArrayToKList"
        napiImports.add(helperName)
        val lambdaBody = buildElementFromNapiExpr(typeArg, eVar, vVar, napiImports, typeRegistry, depth)
        val listExpr = "$valueVar.$helperName($envVar) { $eVar, $vVar -> $lambdaBody }"
        // The safe call keeps a null helper result as null instead of failing in toSet(). For
        // example, Set<Int> becomes "x.arkArrayToKList(env) { e1, v1 -> ... }?.toSet()".
        return if (isSet(type.fqn)) "$listExpr?.toSet()" else listExpr
    }

    /** Convenience overload taking the collection FQN and its type arguments. */
    fun buildFromNapiExpr(
        typeFqn: String,
        typeArgs: List<ExportType>,
        envVar: String,
        valueVar: String,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
        depth: Int = 1,
    ): String = buildFromNapiExpr(
        ExportType(typeFqn, arguments = typeArgs), envVar, valueVar, napiImports, typeRegistry, depth,
    )

    /**
     * Builds a `toNapi` expression body like
     * `p0.toArkArray(env) { e1, v1 -> v1.toNapi(env) }`
     * for a collection [type] with Kotlin value [valueVar].
     *
     * @param napiImports  Accumulates the helper names that must be imported.
     */
    fun buildToNapiExpr(
        type: ExportType,
        envVar: String,
        valueVar: String,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
        depth: Int = 1,
    ): String {
        // This uses the same depth-based naming as buildFromNapiExpr, so nested lambdas do not
        // shadow outer ones.
        val eVar = "e$depth"
        val vVar = "v$depth"
        // Unknown element types pass the value through unchanged.
        napiImports.add("toArkArray")
        val typeArg = type.arguments.firstOrNull()
            ?: return "$valueVar.toArkArray($envVar) { $eVar, $vVar -> $vVar }"
        val lambdaBody = buildElementToNapiExpr(typeArg, eVar, vVar, napiImports, typeRegistry, depth)
        return if (isSet(type.fqn)) {
            "$valueVar.toList().toArkArray($envVar) { $eVar, $vVar -> $lambdaBody }"
        } else {
            "$valueVar.toArkArray($envVar) { $eVar, $vVar -> $lambdaBody }"
        }
    }

    /** Convenience overload taking the collection FQN and its type arguments. */
    fun buildToNapiExpr(
        typeFqn: String,
        typeArgs: List<ExportType>,
        envVar: String,
        valueVar: String,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
        depth: Int = 1,
    ): String = buildToNapiExpr(
        ExportType(typeFqn, arguments = typeArgs), envVar, valueVar, napiImports, typeRegistry, depth,
    )

    // ── private helpers ───────────────────────────────────────────────────────

    /**
     * Builds the expression converting a single ArkTS array element [valueVar] to [typeArg].
     */
    private fun buildElementFromNapiExpr(
        typeArg: ExportType,
        envVar: String,
        valueVar: String,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver,
        depth: Int,
    ): String {
        val elemFqn = typeArg.fqn
        val elemNullable = typeArg.nullable

        if (isCollection(elemFqn)) {
            // Nested collection: recurse and wrap with `!!` when the inner collection itself
            // is non-nullable.
            val nested = buildFromNapiExpr(typeArg, envVar, valueVar, napiImports, typeRegistry, depth + 1)
            // The nested helper result may be null. The `!!` makes a non-nullable inner collection
            // fail on null, while a nullable inner collection keeps null.
            return if (elemNullable) nested else "$nested!!"
        }

        // ArkProxy class: wrap the napi handle in its own constructor.
        // If the element type is nullable, null-check on the ArkTS object before constructing.
        if (typeArg.isArkProxy) {
            // Only the simple class name is emitted, so the generated file must be able to resolve
            // the class by that name.
            val simpleName = elemFqn.substringAfterLast(".")
            return if (elemNullable) {
                napiImports.add("isNullOrUndefined")
                "if ($valueVar.isNullOrUndefined($envVar)) null else $simpleName(ArkObject($envVar, $valueVar))"
            } else {
                "$simpleName(ArkObject($envVar, $valueVar))"
            }
        }

        // An unregistered leaf type passes through unconverted and adds no import.
        val conversion = typeRegistry.getConversion(elemFqn)
            ?: return valueVar // unknown leaf (e.g. arbitrary class): pass through

                // Generated conversions are never added to napiImports. Only names of
                // non-generated helpers are collected.
                if (!conversion.isGenerated) {
                    napiImports.add(conversion.fromNapi)
                }

        // Nullable elements with a generated conversion are checked for null/undefined first.
        return if (elemNullable && conversion.isGenerated) {
            // Only generated conversions get an explicit null/undefined check. Nullable elements
            // with a non-generated converter are handed to it directly.
            napiImports.add("isNullOrUndefined")
            "if ($valueVar.isNullOrUndefined($envVar)) null else $valueVar.${conversion.fromNapi}($envVar)"
        } else if (elemNullable) {
            "$valueVar.${conversion.fromNapi}($envVar)"
        } else {
            // Non-null elements converted by a non-generated converter are asserted with `!!`.
            "$valueVar.${conversion.fromNapi}($envVar)${if (conversion.isGenerated) "" else "!!"}"
        }
    }

    /**
     * Builds the expression converting a single Kotlin element [valueVar] of type [typeArg] to napi.
     */
    private fun buildElementToNapiExpr(
        typeArg: ExportType,
        envVar: String,
        valueVar: String,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver,
        depth: Int,
    ): String {
        val elemFqn = typeArg.fqn
        val elemNullable = typeArg.nullable

        if (isCollection(elemFqn)) {
            // Nested collection: recurse.
            return buildToNapiExpr(typeArg, envVar, valueVar, napiImports, typeRegistry, depth + 1)
        }

        // ArkProxy class: pass the underlying napi handle directly.
        // If the element type is nullable, use let {} so the null branch returns undefined.
        if (typeArg.isArkProxy) {
            // A null proxy element is written as ArkTS undefined rather than as a handle.
            return if (elemNullable) {
                napiImports.add("getArkUndefined")
                "$valueVar?.let { it.ref.napiValue } ?: getArkUndefined($envVar)"
            } else {
                "$valueVar.ref.napiValue"
            }
        }

        val conversion = typeRegistry.getConversion(elemFqn)
            ?: return valueVar // unknown leaf: pass through

                // As on the read side, only non-generated helper names are recorded for import.
                if (!conversion.isGenerated) {
                    napiImports.add(conversion.toNapi)
                }

        // Nullable elements with a generated conversion map null to ArkTS `undefined`;
        // non-null elements with a generated conversion are asserted with `!!`.
        return when {
            elemNullable && conversion.isGenerated -> {
                napiImports.add("getArkUndefined")
                "$valueVar?.${conversion.toNapi}($envVar) ?: getArkUndefined($envVar)"
            }
            elemNullable -> "$valueVar.${conversion.toNapi}($envVar)"
            conversion.isGenerated -> "$valueVar!!.${conversion.toNapi}($envVar)"
            else -> "$valueVar.${conversion.toNapi}($envVar)"
        }
    }

}
