/*
 * Lets a class declaration be walked by a visitor, handing the traversal to
 * KNapiKtClassVisitForwarder.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts

import com.google.devtools.ksp.symbol.KSClassDeclaration

internal fun KSClassDeclaration.accept(visitor: IKNapiKtClassVisitor) {
    KNapiKtClassVisitForwarder(this, visitor).visit()
}
