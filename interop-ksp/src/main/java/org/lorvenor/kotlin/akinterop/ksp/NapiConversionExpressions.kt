/*
 * Produces Kotlin source text rather than values: fromNapi and toNapi each return an expression
 * string that the caller splices into generated wrapper code. Each function picks one of three
 * cases in order: collection, Ark proxy, or a conversion from the registry. Every helper name the
 * expression calls is added to napiImports as a side effect, so the caller must pass the same set
 * on to whatever emits the file's imports. Nullable types get an isNullOrUndefined check on the
 * way in and a getArkUndefined fallback on the way out.
 */
package org.lorvenor.kotlin.akinterop.ksp

/**
 * Builds source snippets that convert values between NAPI JavaScript handles and
 * Kotlin declarations.
 */
object NapiConversionExpressions {

    /**
     * Builds a fromNapi conversion expression for a declaration.
     */
    fun fromNapi(
        type: ExportType,
        envVar: String,
        valueVar: String,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver
    ): String {
        // Order matters here: a collection fqn is checked before isArkProxy, so a type that
        // matches both takes the collection path.
        return when {
            CollectionCodegen.isCollection(type.fqn) -> {
                val expr = CollectionCodegen.buildFromNapiExpr(
                    type, envVar, valueVar, napiImports, typeRegistry
                )
                // For non-null types the collection expression is forced with !!, so a failed
                // conversion throws in the generated code instead of passing null on.
                if (type.nullable) {
                    napiImports.add("isNullOrUndefined")
                    "if ($valueVar.isNullOrUndefined($envVar)) null else $expr"
                } else {
                    "$expr!!"
                }
            }
            type.isArkProxy -> {
                // The proxy class is referenced only by its simple name, so 'a.b.Widget' gives
                // 'Widget(ArkObject(env, v))', and the generated file must import that class
                // separately.
                val className = type.fqn.substringAfterLast(".")
                if (type.nullable) {
                    napiImports.add("isNullOrUndefined")
                    "if ($valueVar.isNullOrUndefined($envVar)) null else $className(ArkObject($envVar, $valueVar))"
                } else {
                    "$className(ArkObject($envVar, $valueVar))"
                }
            }
            else -> {
                val conversion = requireConversion(typeRegistry, type, "from NAPI")
                // Only conversions that are not generated are added to napiImports.
                if (!conversion.isGenerated) {
                    napiImports.add(conversion.fromNapi)
                }
                if (type.nullable) {
                    napiImports.add("isNullOrUndefined")
                    "if ($valueVar.isNullOrUndefined($envVar)) null else $valueVar.${conversion.fromNapi}($envVar)"
                } else {
                    // Library conversions are forced with !!, while generated conversions are used
                    // exactly as returned.
                    if (conversion.isGenerated) "$valueVar.${conversion.fromNapi}($envVar)"
                    else "$valueVar.${conversion.fromNapi}($envVar)!!"
                }
            }
        }
    }

    /**
     * Builds a toNapi conversion expression for a declaration.
     */
    fun toNapi(
        type: ExportType,
        envVar: String,
        valueVar: String,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver
    ): String {
        return when {
            // Unit always maps to JS undefined, whatever its nullability, and no registry lookup
            // happens.
            type.fqn == "kotlin.Unit" -> {
                napiImports.add("getArkUndefined")
                "getArkUndefined($envVar)"
            }
            CollectionCodegen.isCollection(type.fqn) -> {
                if (type.nullable) {
                    napiImports.add("getArkUndefined")
                    // Inside let the value is named it, so the inner expression is built for a
                    // non-null copy with value variable 'it'. For example, valueVar 'r' gives
                    // 'r?.let { <conversion of it> } ?: getArkUndefined(env)'.
                    val innerExpr = CollectionCodegen.buildToNapiExpr(
                        type.copy(nullable = false), envVar, "it", napiImports, typeRegistry
                    )
                    "$valueVar?.let { $innerExpr } ?: getArkUndefined($envVar)"
                } else {
                    CollectionCodegen.buildToNapiExpr(
                        type, envVar, valueVar, napiImports, typeRegistry
                    )
                }
            }
            type.isArkProxy -> {
                // A proxy is unwrapped to its underlying NAPI handle through ref.napiValue, and a
                // null proxy becomes undefined.
                if (type.nullable) {
                    napiImports.add("getArkUndefined")
                    "$valueVar?.let { it.ref.napiValue } ?: getArkUndefined($envVar)"
                } else {
                    "$valueVar.ref.napiValue"
                }
            }
            else -> {
                val conversion = requireConversion(typeRegistry, type, "to NAPI")
                if (!conversion.isGenerated) {
                    napiImports.add(conversion.toNapi)
                }
                if (type.nullable) {
                    napiImports.add("getArkUndefined")
                    "$valueVar?.let { it.${conversion.toNapi}($envVar) } ?: getArkUndefined($envVar)"
                } else {
                    "$valueVar.${conversion.toNapi}($envVar)"
                }
            }
        }
    }

    private fun requireConversion(
        typeRegistry: TypeConversionResolver,
        type: ExportType,
        direction: String
    ): TypeMapping.Conversion {
        // Throws IllegalArgumentException and stops generation when the registry has no entry,
        // which happens if a wrapper is emitted before its class or interface has been registered.
        return requireNotNull(typeRegistry.getConversion(type.fqn)) {
            "No conversion registered $direction for '${type.fqn}'. " +
                    "Register exported classes/interfaces before emitting wrappers."
        }
    }
}
