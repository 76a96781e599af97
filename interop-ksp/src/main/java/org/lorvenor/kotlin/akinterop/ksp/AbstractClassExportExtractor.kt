/*
 * Turns an annotated abstract class into an export result holding its JS-facing info and bridge
 * model, or returns null after reporting problems. It first requires the abstract modifier and a
 * bridge model, then reads the JS name and export-all flag from the annotation and looks up an
 * exported parent. Instance methods, properties, primary constructor parameters and companion
 * members are then checked against the type registry in context. Method, property and companion
 * checks log every failure before returning null, while the constructor check stops at the first
 * bad parameter.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.getDeclaredFunctions
import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.Modifier
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeAbstractClassModel
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeMemberCollector

/**
 * Extracts and validates an `@KNExportClass`-annotated **abstract** class into a
 * [AbstractClassExportResult] (its [ClassExportInfo] plus its [BridgeAbstractClassModel]).
 * Returns `null` (after reporting errors) when the class can't be exported.
 */
internal fun generateAbstractClassExport(
    classDecl: KSClassDeclaration,
    logger: KSPLogger,
    context: CodegenContext = CodegenContext.isolated(),
): AbstractClassExportResult? {
    if (!classDecl.modifiers.contains(Modifier.ABSTRACT)) {
        logger.error("generateAbstractClassExport expects an abstract class", classDecl)
        return null
    }
    val bridgeModel = BridgeMemberCollector.collectAbstractClass(classDecl) ?: return null

    val className = classDecl.simpleName.asString()
    val classPkg = classDecl.packageName.asString()
    // Assumes the caller only passes classes carrying the annotation; if it is absent, the !!
    // throws instead of returning null.
    val annotation = classDecl.findAnnotation(KN_EXPORT_CLASS_FQN)!!
    val jsClassName = annotation.extractCustomName(className)
    val exportAll = annotation.extractExportAll()

    // Resolve parent class from the first supertype
    val parentClassDecl = classDecl.superTypes
        .firstOrNull()?.resolve()?.declaration as? KSClassDeclaration
    // Only the first supertype is looked at, and it gets a parent JS name only if its declaration
    // also carries the annotation; otherwise parentJsName stays null.
    val parentJsName = parentClassDecl?.let {
        it.findAnnotation(KN_EXPORT_CLASS_FQN)?.let { ann ->
            ann.extractCustomName(it.simpleName.asString())
        }
    }

    // Extract exported methods (without type validation yet)
    val methodFilter = methodExportFilter(exportAll)
    // With an exported parent, only functions declared on this class are taken; without one,
    // inherited functions are gathered too.
    val rawMethods = if (parentJsName != null) {
        classDecl.getDeclaredFunctions().filter(methodFilter).toList()
    } else {
        classDecl.getAllFunctions().filter(methodFilter).toList()
    }

    // Errors are collected instead of returning at once, so every bad method in the group is
    // logged in one pass.
    var hasErrors = false

    // Validate method types
    val methods = mutableListOf<KSFunctionDeclaration>()
    for (fn in rawMethods) {
        val error = getUnsupportedTypeError(fn, context)
        if (error != null) {
            logger.error("@KNExportClass '$className': method '${fn.simpleName.asString()}' $error", fn)
            hasErrors = true
        } else {
            methods += fn
        }
    }

    if (hasErrors) return null

    // Build MethodExportInfo now that types are validated
    val methodInfos = extractMethodInfos(methods, className)

    // Extract exported properties
    val propertyFilter = propertyExportFilter(exportAll)
    // Properties follow the same rule as methods: declared only when an exported parent exists,
    // all when not.
    val properties = if (parentJsName != null) {
        classDecl.getDeclaredProperties().filter(propertyFilter)
    } else {
        classDecl.getAllProperties().filter(propertyFilter)
    }

    val propertyInfos = mutableListOf<PropertyExportInfo>()
    for (prop in properties) {
        val propInfo = extractPropertyInfo(prop, className, logger, className, "property", context)
        if (propInfo != null) {
            propertyInfos += propInfo
        } else {
            hasErrors = true
        }
    }

    if (hasErrors) return null

    val primaryCtor = classDecl.primaryConstructor
    // The primary constructor is required, because its parameters become the exported constructor
    // parameters.
    if (primaryCtor == null) {
        logger.error("@KNExportClass abstract class '$className' must declare a primary constructor", classDecl)
        return null
    }
    val ctorParams = primaryCtor.parameters.mapIndexed { i, p ->
        val resolved = p.type.resolve()
        val qualifiedType = resolved.qualifiedTypeName()
        if (!resolved.isExportableType(context.typeRegistry)) {
            logger.error(
                "@KNExportClass '$className': constructor parameter '${p.name?.asString() ?: "p$i"}' has unsupported type '$qualifiedType'",
                p
            )
            // Because mapIndexed is inline, this return leaves generateAbstractClassExport
            // entirely, so later parameters are neither checked nor logged.
            return null
        }
        p.toParamInfo(i, resolved)
    }
    // Enforces that defaults only trail: for (a, b = 1, c), seenDefault becomes true at b and c
    // then fails, while (a, b = 1, c = 2) passes.
    var seenDefault = false
    for (p in ctorParams) {
        if (p.hasDefault) seenDefault = true
        else if (seenDefault) {
            logger.error(
                "@KNExportClass '$className': constructor has a non-default parameter after a defaulted one. Only *trailing* defaults are supported.",
                primaryCtor
            )
            return null
        }
    }
    // Extract companion object methods and properties
    val companionDecl = classDecl.declarations
        .filterIsInstance<KSClassDeclaration>()
        .find { it.isCompanionObject }
    // Only functions declared on the companion are taken; with no companion object the list is
    // empty.
    val companionMethods = companionDecl?.getDeclaredFunctions()?.filter(methodFilter)?.toList().orEmpty()
    val companionValidatedMethods = mutableListOf<KSFunctionDeclaration>()
    for (fn in companionMethods) {
        val error = getUnsupportedTypeError(fn, context)
        if (error != null) {
            logger.error("@KNExportClass '$className': companion method '${fn.simpleName.asString()}' $error", fn)
            hasErrors = true
        } else {
            companionValidatedMethods += fn
        }
    }
    // Companion methods are built under a name with a _static suffix, so a class named Shape uses
    // Shape_static. This call still runs when companion methods failed; the failure stops the
    // export at the later hasErrors check.
    val companionMethodInfos = extractMethodInfos(
        companionValidatedMethods,
        className,
        "${className}_static",
    )
    val companionPropertyInfos = mutableListOf<PropertyExportInfo>()
    companionDecl?.getDeclaredProperties()?.filter(propertyFilter)?.forEach { prop ->
        val propInfo = extractPropertyInfo(prop, className, logger, "${className}_static", "companion property", context)
        if (propInfo != null) {
            companionPropertyInfos += propInfo
        } else {
            hasErrors = true
        }
    }

    // Catches failures from both companion methods and companion properties before the result is
    // assembled.
    if (hasErrors) return null

    val info = ClassExportInfo(
        jsClassName = jsClassName,
        methods = methodInfos,
        constructorParams = ctorParams,
        properties = propertyInfos,
        parentJsName = parentJsName,
        staticMethods = companionMethodInfos,
        staticProperties = companionPropertyInfos,
        className = className,
        classPkg = classPkg,
    )
    return AbstractClassExportResult(info, bridgeModel)
}
