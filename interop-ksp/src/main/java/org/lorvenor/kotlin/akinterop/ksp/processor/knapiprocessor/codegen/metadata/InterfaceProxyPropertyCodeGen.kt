/*
 * Emits a proxy property override whose setter and getter forward to ArkProxyInvokerContext
 * against this.ref, using the property's export name as the key on both paths.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiConverterRepository
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

internal class InterfaceProxyPropertyCodeGen(
    private val property: KSPropertyDeclaration
): IKNapiCodeGenerator {
    override fun generate(): String {
        val propertyName = property.simpleName.asString()
        val propertyType = property.type.asKtType()

        // The param converter turns the Kotlin value into an ArkTS value on writes, the return
        // converter turns the read value back, and the getter casts that result to the declared
        // type.
        val setConverter = KNapiConverterRepository.paramConverterExpr(propertyType)
        val getConverter = KNapiConverterRepository.returnConverterExpr(propertyType)

        // Every property is emitted as a var with both accessors.
        return """
        |   override var $propertyName: $propertyType
        |       set(value) {
        |           ArkProxyInvokerContext.setProperty(this.ref, "${property.exportName()}", value, $setConverter)
        |       }
        |       get() { 
        |           return ArkProxyInvokerContext.getProperty(this.ref, "${property.exportName()}", $getConverter) as $propertyType
        |       }
        """
    }
}
