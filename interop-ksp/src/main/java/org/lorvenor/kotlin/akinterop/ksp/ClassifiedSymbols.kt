/*
 * Holds the annotated symbols sorted into objects, regular classes, functions, top-level
 * properties, interfaces (a set, so duplicates collapse) and a list of deferred symbols.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration

internal class ClassifiedSymbols(
    val objects: List<KSClassDeclaration>,
    val regularClasses: List<KSClassDeclaration>,
    val functions: List<KSFunctionDeclaration>,
    val topLevelProperties: List<KSPropertyDeclaration>,
    val interfaces: Set<KSClassDeclaration>,
    val deferred: List<KSAnnotated>,
)
