package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.Modifier

/**
 * Converts a [KSFunctionDeclaration] to [InterfaceMethodInfo] for code generation.
 */
internal fun KSFunctionDeclaration.toInterfaceMethodInfo(
    jsName: String
): InterfaceMethodInfo {
    return InterfaceMethodInfo(
        name = simpleName.asString(),
        parameters = extractParameters(),
        returnType = extractReturnType(),
        jsName = jsName,
        isSuspend = modifiers.contains(Modifier.SUSPEND)
    )
}

/**
 * Extracts [MethodExportInfo] list from exportable member functions.
 *
 * Encapsulates the mapping pipeline that transforms [KSFunctionDeclaration] into [MethodExportInfo]
 * and generates the wrapper function names.
 *
 * @param exportableMethods List of member functions to extract
 * @param className Simple name of the parent class
 * @param wrapperPrefix Prefix for the generated wrapper function names
 * @return List of extracted [MethodExportInfo] metadata
 * @throws IllegalStateException if a method name is overloaded with different signatures.
 */
public fun extractMethodInfos(
    exportableMethods: List<KSFunctionDeclaration>,
    className: String,
    wrapperPrefix: String = className
): List<MethodExportInfo> {
    // Detect overloads and throw an explicit error.
    // JS has no overloading -- a TypeScript consumer cannot call both overloads
    // without runtime discriminants. A rename via @KNExportFunction(name = "...")
    // disambiguates the JS surface.
    val byKotlinName = exportableMethods.groupBy { it.simpleName.asString() }
    val overloads = byKotlinName.filterValues { it.size > 1 }
    for ((kotlinName, group) in overloads) {
        // A signature is the list of qualified parameter type names. Return type and suspend are
        // not part of it, so same-named methods differing only there are not reported. An empty
        // type name counts as "kotlin.Any".
        val distinctSigs = group.map { fn ->
            fn.parameters.map { p -> p.type.resolve().qualifiedTypeName().ifEmpty { "kotlin.Any" } }
        }.distinct()
        // Same-named methods with identical parameter types pass this check and are still mapped
        // one by one below.
        if (distinctSigs.size > 1) {
            // Same name with different parameter types: a real overload.
            val ownerClass = (group.first().parentDeclaration as? KSClassDeclaration)
                ?.simpleName?.asString() ?: "<unknown>"
            error(
                "@KNExport*: '$ownerClass.$kotlinName' is overloaded. " +
                "JS has no overloading; rename one of the overloads via @KNExportFunction(name = \"…\") " +
                "or merge the signatures."
            )
        }
    }

    // Map to export metadata.
    return exportableMethods.map { method ->
        val kotlinName = method.simpleName.asString()
        // The wrapper name comes from the prefix and the Kotlin name, not the JS name, so a JS
        // rename leaves it unchanged.
        val wrapperName = GeneratedNames.memberWrapper(wrapperPrefix, kotlinName)

        MethodExportInfo(
            jsName = method.extractJsName(),
            wrapperFunctionName = wrapperName,
            parameters = method.extractParameters(),
            returnType = method.extractReturnType(),
            kotlinName = kotlinName,
            isSuspend = method.modifiers.contains(Modifier.SUSPEND)
        )
    }
}

/**
 * Returns a human-readable reason string if the method has any unsupported
 * parameter or return type.  Returns null when the method can be exported.
 */
internal fun getUnsupportedTypeError(
    method: KSFunctionDeclaration,
    context: CodegenContext = CodegenContext.isolated()
): String? {
    val returnResolved = method.returnType?.resolve()
    // A missing return type is treated as Unit, and a Unit return is always accepted.
    val returnFqn = returnResolved?.qualifiedTypeName() ?: "kotlin.Unit"
    if (
        returnFqn != "kotlin.Unit" &&
        returnResolved != null &&
        !returnResolved.isExportableType(context.typeRegistry)
    ) {
        // Messages show only the simple name. For example, "kotlin.collections.Map" gives 'Map'.
        return "return type '${returnFqn.substringAfterLast('.')}' is not supported"
    }
    // The return type is checked first, then parameters in declaration order. Only the first
    // failure is reported.
    for (p in method.parameters) {
        val resolved = p.type.resolve()
        val fqn = resolved.qualifiedTypeName()
        if (!resolved.isExportableType(context.typeRegistry)) {
            val paramName = p.name?.asString() ?: "?"
            return "parameter '$paramName' has unsupported type '${fqn.substringAfterLast('.')}'"
        }
    }
    return null
}
