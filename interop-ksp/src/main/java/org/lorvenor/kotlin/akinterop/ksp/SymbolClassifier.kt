/*
 * Sorts every symbol carrying one of the four export annotations into per-kind buckets for later
 * code generation. Each annotation gets its own pass over the resolver, in the order class,
 * function, field, interface, and every pass applies the same screen: defer if not yet valid, skip
 * silently if hidden, otherwise check the kind. Symbols of the wrong kind are logged as errors and
 * land in no bucket.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.Modifier
import com.google.devtools.ksp.validate

internal fun classifyExportSymbols(
    resolver: Resolver,
    logger: KSPLogger,
): ClassifiedSymbols {
    // A list, not a set, so a symbol that carries two export annotations and fails validation is
    // added once per pass.
    val deferred = mutableListOf<KSAnnotated>()
    val objects = mutableListOf<KSClassDeclaration>()
    val functions = mutableListOf<KSFunctionDeclaration>()
    val classes = mutableListOf<KSClassDeclaration>()
    // Held as a set, so a symbol seen twice is kept once.
    val interfaces = mutableSetOf<KSClassDeclaration>()
    val properties = mutableListOf<KSPropertyDeclaration>()

    for (symbol in resolver.getSymbolsWithAnnotation(KN_EXPORT_CLASS_FQN)) {
        // Validation comes before the hide check, so an invalid symbol is deferred even if it is
        // also hidden.
        if (!symbol.validate()) { deferred.add(symbol); continue }
        if (symbol.hasAnnotation(KN_HIDE_FQN)) continue
        if (symbol !is KSClassDeclaration) {
            logger.error("@KNExportClass can only be applied to classes", symbol); continue
        }
        // Each rejected kind logs one error and moves on, so a symbol gets at most one error from
        // this pass, even if it is, say, both sealed and data.
        if (symbol.classKind == ClassKind.ENUM_CLASS) {
            logger.error("@KNExportClass: enum classes are no longer supported", symbol); continue
        }
        if (symbol.modifiers.contains(Modifier.SEALED)) {
            logger.error("@KNExportClass: sealed classes are no longer supported", symbol); continue
        }
        if (symbol.modifiers.contains(Modifier.DATA)) {
            logger.error("@KNExportClass: data classes are no longer supported", symbol); continue
        }
        // Object declarations are collected apart from all other class kinds that pass the checks
        // above.
        if (symbol.classKind == ClassKind.OBJECT) objects.add(symbol) else classes.add(symbol)
    }

    // Unlike the class pass, this pass and the field pass have no kind rules beyond the type check
    // and the top-level filter.
    for (symbol in resolver.getSymbolsWithAnnotation(KN_EXPORT_FUNCTION_FQN)) {
        if (!symbol.validate()) { deferred.add(symbol); continue }
        if (symbol.hasAnnotation(KN_HIDE_FQN)) continue
        if (symbol !is KSFunctionDeclaration) {
            logger.error("@KNExportFunction can only be applied to functions", symbol); continue
        }
        // Only top-level functions are collected here. Annotated member functions are skipped
        // without an error.
        if (symbol.parentDeclaration == null) functions.add(symbol)
    }

    for (symbol in resolver.getSymbolsWithAnnotation(KN_EXPORT_FIELD_FQN)) {
        if (!symbol.validate()) { deferred.add(symbol); continue }
        if (symbol.hasAnnotation(KN_HIDE_FQN)) continue
        if (symbol !is KSPropertyDeclaration) {
            logger.error("@KNExportField can only be applied to properties", symbol); continue
        }
        // Only top-level properties are collected here. Annotated member properties are skipped
        // without an error.
        if (symbol.parentDeclaration == null) properties.add(symbol)
    }

    for (symbol in resolver.getSymbolsWithAnnotation(KN_EXPORT_INTERFACE_FQN)) {
        if (!symbol.validate()) { deferred.add(symbol); continue }
        if (symbol.hasAnnotation(KN_HIDE_FQN)) continue
        // A class of any other kind, such as a regular class, gets the same error as a symbol that
        // is not a class at all.
        if (symbol is KSClassDeclaration && symbol.classKind == ClassKind.INTERFACE) {
            interfaces.add(symbol)
        } else {
            logger.error("@KNExportInterface can only be applied to interfaces", symbol)
        }
    }

    // The local lists are renamed here: classes becomes regularClasses and properties becomes
    // topLevelProperties.
    return ClassifiedSymbols(
        objects = objects,
        regularClasses = classes,
        functions = functions,
        topLevelProperties = properties,
        interfaces = interfaces,
        deferred = deferred,
    )
}
