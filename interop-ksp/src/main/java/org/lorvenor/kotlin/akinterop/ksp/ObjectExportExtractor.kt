/*
 * Turns one annotated Kotlin object declaration into an ObjectExportInfo, or returns null if any
 * selected member is unsupported. Methods and properties are first filtered by the annotation's
 * export-all flag and then checked one by one. Each failure is logged against its own declaration
 * and the loop continues, so a single pass reports every error before returning null.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.getDeclaredFunctions
import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration

/**
 * Reads @KNExportClass object declarations into ObjectExportInfo records.
 */
internal fun generateObjectExport(
    classDecl: KSClassDeclaration,
    logger: KSPLogger,
    context: CodegenContext = CodegenContext.isolated()
): ObjectExportInfo? {
    val objectName = classDecl.simpleName.asString()

    // The !! means callers must only pass declarations that carry the annotation; any other
    // declaration throws a NullPointerException.
    val annotation = classDecl.findAnnotation(KN_EXPORT_CLASS_FQN)!!

    val exportAll = annotation.extractExportAll()
    val methodFilter = methodExportFilter(exportAll)
    val propertyFilter = propertyExportFilter(exportAll)
    var hasErrors = false

    // getDeclaredFunctions yields only functions declared directly on this object, not inherited
    // ones.
    val methods = classDecl.getDeclaredFunctions().filter(methodFilter)
    val exportableMethods = mutableListOf<KSFunctionDeclaration>()

    for (method in methods) {
        val errorMessage = getUnsupportedTypeError(method, context)
        if (errorMessage != null) {
            logger.error(
                "@KNExportClass object '$objectName': method '${method.simpleName.asString()}' $errorMessage",
                method
            )
            hasErrors = true
            continue
        }

        exportableMethods.add(method)
    }

    // Method infos are built from the methods that passed the check, but they are thrown away if
    // hasErrors was set.
    val exportedMethods = extractMethodInfos(exportableMethods, objectName)
    val exportedProperties = mutableListOf<PropertyExportInfo>()

    for (property in classDecl.getDeclaredProperties().filter(propertyFilter)) {
        val prop = extractPropertyInfo(property, objectName, logger, objectName, "object property", context)
        // A null result marks the property as rejected, and the logger is passed in so that the
        // rejection can be reported.
        if (prop != null) exportedProperties.add(prop) else hasErrors = true
    }

    if (hasErrors) return null

    val jsName = annotation.extractCustomName(objectName)
    val objectPkg = classDecl.packageName.asString()

    return ObjectExportInfo(jsName, exportedMethods, exportedProperties, objectName, objectPkg)
}
