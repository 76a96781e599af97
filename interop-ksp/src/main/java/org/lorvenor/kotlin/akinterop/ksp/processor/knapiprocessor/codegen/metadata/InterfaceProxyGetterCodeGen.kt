package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiConverterRepository
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName

class InterfaceProxyGetterCodeGen(private val property: KSPropertyDeclaration) : IKNapiCodeGenerator {
    /**
     * The generated getter reads the property by its export name from the proxied ref on every
     * access, converts it by the declared type, then casts.
     */
    override fun generate(): String {
        val propertyName = property.simpleName.asString()
        val propertyType = property.type.asKtType()
        val getConverterExpr = KNapiConverterRepository.returnConverterExpr(propertyType)
        return """
        |   override val ${propertyName}: ${propertyType}
        |       get() {
        |           return ArkProxyInvokerContext.getProperty(this.ref, "${property.exportName()}", $getConverterExpr) as ${propertyType}
        |       }
        """
    }
}
