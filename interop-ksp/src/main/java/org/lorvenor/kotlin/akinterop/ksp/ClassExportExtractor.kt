/*
 * Builds a ClassExportInfo for a class annotated with @KNExportClass, covering its exported
 * instance methods, properties, primary constructor parameters and companion-object statics. If
 * anything is rejected, it logs errors through the KSPLogger and returns null instead. It first
 * rejects abstract and sealed classes. It then checks the first supertype for an exported parent,
 * and that result decides whether only declared members or all members are gathered. Each member
 * group is filtered by the exportAll flag, checked against the context's type registry and
 * converted by shared helpers.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.getDeclaredFunctions
import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.Modifier

// ============================================================================
// @KNExportClass — class + method + property extraction
// ============================================================================

internal fun generateClassExport(
    classDecl: KSClassDeclaration,
    logger: KSPLogger,
    context: CodegenContext = CodegenContext.isolated(),
): ClassExportInfo? {
    if ((classDecl.modifiers.contains(Modifier.ABSTRACT) || classDecl.modifiers.contains(Modifier.SEALED))) {
        logger.error("@KNExportClass must be concrete (not abstract or sealed)", classDecl)
        return null
    }

    val className = classDecl.simpleName.asString()
    val classPkg = classDecl.packageName.asString()
    // The !! assumes callers only pass classes that carry the annotation; any other class makes
    // this throw.
    val annotation = classDecl.findAnnotation(KN_EXPORT_CLASS_FQN)!!
    val jsClassName = annotation.extractCustomName(className)
    val exportAll = annotation.extractExportAll()

    // Only the first listed supertype is examined. parentClassName gets that parent's custom or
    // simple name only when it is a class annotated with @KNExportClass; otherwise it is null.
    val superTypeRef = classDecl.superTypes.firstOrNull()
    val superType = superTypeRef?.resolve()
    val parentClassName = superType?.declaration?.let { declaration ->
        if (declaration is KSClassDeclaration) {
            declaration.findAnnotation(KN_EXPORT_CLASS_FQN)?.let { ann ->
                ann.extractCustomName(declaration.simpleName.asString())
            }
        } else null
    }

    // Only extract overrides for subclasses; base classes use regular API functions
    val isOverride = parentClassName != null

    // Shared by the method, property and companion checks, so every bad member in a loop is logged
    // before the function bails out.
    var hasErrors = false

    // Extract methods. For subclasses (parentClassName != null), use getDeclaredFunctions()
    // to exclude parent-inherited methods; for base classes, use getAllFunctions().
    val allDecls = if (isOverride) classDecl.getDeclaredFunctions() else classDecl.getAllFunctions()
    // methodExportFilter(exportAll) picks which functions count as exported before their
    // signatures are type-checked.
    val methods = allDecls.filter(methodExportFilter(exportAll)).toList()
    val exportableMethods = mutableListOf<KSFunctionDeclaration>()
    for (method in methods) {
        val typeError = getUnsupportedTypeError(method, context)
        if (typeError != null) {
            val name = method.simpleName.asString()
            logger.error("@KNExportClass '$className': method '$name' $typeError", method)
            hasErrors = true
        } else {
            exportableMethods.add(method)
        }
    }
    // Returns before any property work, so a class with both bad methods and bad properties
    // reports only the method errors in this run.
    if (hasErrors) return null
    val methodInfos = extractMethodInfos(exportableMethods, className)

    // Extract properties.
    // For subclasses, use getDeclaredProperties(); for base classes, use getAllProperties().
    val propSequence = if (parentClassName != null) classDecl.getDeclaredProperties() else classDecl.getAllProperties()
    val propertyInfos = mutableListOf<PropertyExportInfo>()
    for (prop in propSequence.filter(propertyExportFilter(exportAll))) {
        // extractPropertyInfo does its own logging; a null result only needs to be recorded here.
        val propInfo = extractPropertyInfo(prop, className, logger, className, "property", context)
        if (propInfo != null) {
            propertyInfos.add(propInfo)
        } else {
            hasErrors = true
        }
    }
    if (hasErrors) return null

    // Constructor parameters. Only TRAILING defaults are supported; middle-default shapes
    // are rejected at extraction time.
    val primaryCtor = classDecl.primaryConstructor
    val primaryCtorParams = mutableListOf<ParamInfo>()
    if (primaryCtor != null) {
        primaryCtor.parameters.forEachIndexed { i, p ->
            val t = p.type.resolve()
            if (!t.isExportableType(context.typeRegistry)) {
                // Unnamed parameters get a positional fallback, so the third one is reported as
                // "p2".
                val name = p.name?.asString() ?: "p$i"
                val typeName = t.qualifiedTypeName()
                logger.error("@KNExportClass '$className': constructor parameter '$name' has unsupported type '$typeName'", p)
                // forEachIndexed is inline, so this return leaves generateClassExport itself; only
                // the first unsupported constructor parameter is reported.
                return null
            }
            primaryCtorParams.add(p.toParamInfo(i, t))
        }
        // Reject middle defaults: once we see a default, every subsequent parameter must
        // also have one.
        var seenDefault = false
        // Example: (a, b = 1, c) sets seenDefault at b and fails at c, while (a, b = 1, c = 2)
        // passes.
        for (p in primaryCtorParams) {
            if (p.hasDefault) {
                seenDefault = true
            } else if (seenDefault) {
                logger.error(
                    "@KNExportClass '$className': constructor has a non-default parameter after a " +
                        "defaulted one. Only *trailing* defaults are supported.",
                    primaryCtor,
                )
                return null
            }
        }
    }

    // Extract companion object methods/properties for static exports
    val companionDecl = classDecl.declarations
        .filterIsInstance<KSClassDeclaration>()
        .firstOrNull { it.isCompanionObject }

    // Declared as val without an initializer because each branch below assigns it exactly once.
    val staticMethodInfos: List<MethodExportInfo>
    val staticPropertyInfos = mutableListOf<PropertyExportInfo>()

    if (companionDecl != null) {
        // Only members declared on the companion itself are considered, whatever the class's
        // parent is.
        val compMethodsRaw = companionDecl.getDeclaredFunctions()
            .filter(methodExportFilter(exportAll))
            .toList()
        val compMethods = mutableListOf<KSFunctionDeclaration>()
        for (method in compMethodsRaw) {
            val typeError = getUnsupportedTypeError(method, context)
            if (typeError != null) {
                val name = method.simpleName.asString()
                logger.error("@KNExportClass '$className': companion method '$name' $typeError", method)
                hasErrors = true
            } else {
                compMethods.add(method)
            }
        }
        // The "${className}_static" argument distinguishes statics from instance methods, which
        // are extracted with only the class name. This runs even when errors were found; the check
        // below discards the result.
        staticMethodInfos = extractMethodInfos(compMethods, className, "${className}_static")

        for (prop in companionDecl.getDeclaredProperties().filter(propertyExportFilter(exportAll))) {
            val propInfo = extractPropertyInfo(prop, className, logger, "${className}_static", "companion property", context)
            if (propInfo != null) {
                staticPropertyInfos.add(propInfo)
            } else {
                hasErrors = true
            }
        }
        // Earlier groups already returned on error, so here hasErrors can only come from companion
        // members.
        if (hasErrors) return null
    } else {
        staticMethodInfos = emptyList()
    }

    // A null parentJsName tells consumers the class is treated as a base class rather than a
    // subclass of an exported parent.
    return ClassExportInfo(
        jsClassName = jsClassName,
        methods = methodInfos,
        constructorParams = primaryCtorParams,
        properties = propertyInfos,
        parentJsName = parentClassName,
        staticMethods = staticMethodInfos,
        staticProperties = staticPropertyInfos,
        className = className,
        classPkg = classPkg,
    )
}
