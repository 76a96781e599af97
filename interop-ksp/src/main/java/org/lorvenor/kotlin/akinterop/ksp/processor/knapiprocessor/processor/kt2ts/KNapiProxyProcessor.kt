/*
 * Collects proxy generators for exported abstract classes and interfaces, and at finish writes up
 * to three Kotlin files: Converters, AbstractProxy and InterfacesProxy. Both proxy bodies are
 * generated before any file is written, so the converter repository can be checked afterwards.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts

import com.google.devtools.ksp.symbol.KSClassDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.IKNapiCodeGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.KNapiImportsGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata.KNapiAbstractProxyCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata.KNapiInterfaceProxyCodeGen
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiConverterRepository
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.KNapiFileGenerator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isAbstractClass
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.plusAssign

class KNapiProxyProcessor : KNapiKt2TsEmptyProcessor() {
    private val classes = mutableListOf<KNapiAbstractProxyCodeGen>()
    private val interfaces = mutableListOf<KNapiInterfaceProxyCodeGen>()
    override fun processClass(clazz: KSClassDeclaration) {
        // Concrete classes get no proxy, because only classes for which isAbstractClass holds are
        // kept.
        if(!clazz.isAbstractClass()) return
        classes.add(KNapiAbstractProxyCodeGen(clazz))
    }

    override fun processInterface(iface: KSClassDeclaration) {
        interfaces.add(KNapiInterfaceProxyCodeGen(iface))
    }

    override fun finish() {
        // The shared repository is emptied first and checked only after both proxy bodies are
        // built, so the Converters file shows what those generations left in it.
        KNapiConverterRepository.clear()
        val abstractProxyResult = buildProxyContent(classes)
        val interfaceProxyResult = buildProxyContent(interfaces)
        // Converters is written only when there are return or parameter members. With neither, no
        // file is created.
        if(KNapiConverterRepository.hasReturnMembers() || KNapiConverterRepository.hasParamMembers()){
            val os = KNapiFileGenerator.createKtFile("Converters")
            os += KNapiImportsGenerator.generate()
            os += KNapiConverterRepository.generateReturnRepository()
            os += KNapiConverterRepository.generateParamRepository()
            os.close()
        }
        writeProxy("AbstractProxy", abstractProxyResult)
        writeProxy("InterfacesProxy", interfaceProxyResult)

    }

    private fun buildProxyContent(codeGens: List<IKNapiCodeGenerator>): String? {
        // An empty list gives null, which makes writeProxy skip the file, so a project with
        // interfaces but no abstract classes gets no AbstractProxy file. Otherwise the content is
        // the imports followed by every generated body, joined with no separator.
        if (codeGens.isEmpty()) return null
        return "${KNapiImportsGenerator.generate()}${codeGens.joinToString("") { it.generate() }}"
    }

    private fun writeProxy(fileName: String, content: String?) {
        if (content == null) return
        val os = KNapiFileGenerator.createKtFile(fileName)
        os += content
        os.close()
    }
}
