package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration

/**
 * Processes a `@KNExportInterface`-annotated interface and extracts method information
 * for reverse-proxy delegation code generation.
 *
 * Methods come from the declaration walked via [KSClassDeclaration.getAllFunctions], which
 * includes inherited (non-@KNExport) interfaces.
 *
 * The names of methods not covered by an exported ancestor are listed in
 * [InterfaceExportInfo.declaredMethodNames].
 *
 * Per-method JS renames (`@KNExportFunction(name = "...")`) are checked for consistency
 * across the inheritance chain by comparing signatures (`methodName(paramType,...)`);
 * a mismatch is reported as a KSP error.
 */
internal fun generateInterfaceExport(
    ifaceDecl: KSClassDeclaration,
    logger: KSPLogger,
    context: CodegenContext = CodegenContext.isolated(),
): InterfaceExportInfo? {
    val kotlinName = ifaceDecl.simpleName.asString()

    // Resolve the interface's own JS name, falling back to the Kotlin name.
    val ifaceAnnotation = ifaceDecl.findAnnotation(KN_EXPORT_INTERFACE_FQN)
    val jsName = ifaceAnnotation?.extractCustomName(kotlinName) ?: kotlinName

    val methods = mutableListOf<InterfaceMethodInfo>()
    var hasErrors = false

    // Collect all transitive @KNExportInterface ancestors, climbing through
    // unannotated supertypes as well.
    val exportedAncestors = mutableSetOf<KSClassDeclaration>()
    fun walkSupers(decl: KSClassDeclaration) {
        for (superType in decl.superTypes) {
            val superClass = superType.resolve().declaration as? KSClassDeclaration ?: continue
            if (isExportedInterface(superClass)) {
                // add() returns false for an ancestor already reached by another path, so a
                // diamond is walked only once below it.
                if (exportedAncestors.add(superClass)) walkSupers(superClass)
            } else {
                // Pass-through (Java/unannotated): keep climbing.
                walkSupers(superClass)
            }
        }
    }
    walkSupers(ifaceDecl)

    // Direct exported parents only.
    val parentJsNames = ifaceDecl.superTypes
        .mapNotNull { superType ->
            val superClass = superType.resolve().declaration as? KSClassDeclaration ?: return@mapNotNull null
            if (!isExportedInterface(superClass)) return@mapNotNull null
            val annotation = superClass.findAnnotation(KN_EXPORT_INTERFACE_FQN)!!
            annotation.extractCustomName(superClass.simpleName.asString())
        }
        .toList()

    // All functions of the interface, including inherited ones.
    val allMethods = ifaceDecl.getAllFunctions().toList()

    // Every method NOT defined by an `@KNExportInterface` ancestor — i.e. declared by
    // this interface itself or contributed by a non-exported (unannotated/Java)
    // ancestor.
    val methodsCoveredByExportedAncestors = exportedAncestors
        .flatMap { it.getAllFunctions().map { fn -> fn.simpleName.asString() } }
        .toSet()
    // Coverage is decided by simple name only. An overload of a name that any exported ancestor
    // declares is therefore not listed as own, even if its parameters differ.
    val declaredNames = allMethods
        .map { it.simpleName.asString() }
        .filter { name -> name !in methodsCoveredByExportedAncestors }
        .toSet()

    // Signature → emitted JS name, and JS name → signature. Used to detect the same
    // signature renamed differently along the inheritance chain, and distinct
    // signatures collapsing onto one JS name.
    val seenSignatures = mutableMapOf<String, String>()
    val seenJsNames = mutableMapOf<String, String>()

    for (method in allMethods) {
        val methodKotlinName = method.simpleName.asString()

        // Excluded names are skipped before registration, so they never take part in the conflict
        // checks.
        if (methodKotlinName in EXCLUDED_METHOD_NAMES) continue

        // Resolve effective JS name. `@KNExportFunction(name = "...")` lets a method
        // expose a different name than its Kotlin identifier.
        // The signature uses param-type FQNs only (not param names).
        val signature = signatureOf(method)
        val jsMethodName = jsNameOf(method)

        // The first occurrence in getAllFunctions order wins. A repeat of the same signature with
        // the same JS name is an override or redeclaration and is dropped without error.
        val priorJsForSig = seenSignatures[signature]
        if (priorJsForSig != null) {
            if (priorJsForSig != jsMethodName) {
                logger.error(
                    "Interface '$kotlinName': inherited method '$methodKotlinName' has conflicting " +
                    "JS-name renames along the inheritance chain ('$priorJsForSig' vs " +
                    "'$jsMethodName'). Apply @KNExportFunction(name = \"…\") on the declaring " +
                    "interface only.",
                    method)
                hasErrors = true
            }
            // Same signature already registered, skip re-adding.
            continue
        }
        // The signature is recorded before the JS-name check, so if the check below rejects it,
        // later copies of it are skipped silently instead of being reported again.
        seenSignatures[signature] = jsMethodName

        val priorSigForJs = seenJsNames[jsMethodName]
        if (priorSigForJs != null && priorSigForJs != signature) {
            // Two distinct Kotlin signatures map to the same JS name, which JS
            // cannot disambiguate.
            logger.error(
                "Interface '$kotlinName': method '$jsMethodName' has multiple Kotlin " +
                "signatures mapping to the same JS name. JS has no overloading; rename " +
                "one of the overloads via @KNExportFunction(name = \"…\").",
                method)
            hasErrors = true
            continue
        }
        seenJsNames[jsMethodName] = signature

        // Reject methods whose signature can't be reverse-proxied.
        val errorMessage = getUnsupportedTypeError(method, context)
        // Every error path continues rather than returning, so one pass reports all problems
        // before the null result below.
        if (errorMessage != null) {
            logger.error("Interface '$kotlinName': method '$methodKotlinName' $errorMessage", method)
            hasErrors = true
            continue
        }

        methods.add(method.toInterfaceMethodInfo(jsMethodName))
    }

    // Any reported error yields null, even though the methods that passed were collected.
    if (hasErrors) return null

    logger.info("Generated interface proxy for $kotlinName (js '$jsName') with ${methods.size} methods")

    return InterfaceExportInfo(
        jsName = jsName,
        methods = methods,
        parentJsNames = parentJsNames,
        declaredMethodNames = declaredNames
    )
}

private fun isExportedInterface(decl: KSClassDeclaration): Boolean =
    decl.hasAnnotation(KN_EXPORT_INTERFACE_FQN)

/** Overload key for an interface method: its name plus the parameter type FQNs
 *  (`kotlin.Any` where the name is empty). */
private fun signatureOf(m: KSFunctionDeclaration): String {
    // Parameter names are left out, so an override that renames parameters still matches. For
    // example, foo(a: Int, b: String) gives "foo(kotlin.Int,kotlin.String)".
    val paramTypes = m.parameters.joinToString(",") { p ->
        p.type.resolve().qualifiedTypeName().ifEmpty { "kotlin.Any" }
    }
    return "${m.simpleName.asString()}($paramTypes)"
}

/** Effective JS method name for an interface member — `@KNExportFunction(name = ...)`
 *  overrides the Kotlin identifier, otherwise the raw Kotlin name. */
private fun jsNameOf(m: KSFunctionDeclaration): String {
    val kotlinName = m.simpleName.asString()
    val annotation = m.findAnnotation(KN_EXPORT_FUNCTION_FQN)
    // A null from extractCustomName falls back to the Kotlin identifier.
    return annotation?.extractCustomName(kotlinName) ?: kotlinName
}
