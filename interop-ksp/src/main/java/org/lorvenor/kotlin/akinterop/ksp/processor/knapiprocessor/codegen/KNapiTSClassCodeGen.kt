/*
 * Emits a TypeScript declaration for one Kotlin class or interface. It writes an optional doc
 * comment and an export declare header with the kind, the parent class and the implemented
 * interfaces. The body is the output of the member generators added through addCodeGen, in the
 * order they were added. Members must be added before generate is called, because the list is read
 * only there.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen

import com.google.devtools.ksp.symbol.KSClassDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.canonicalName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isAbstractClass
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isInterface
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportClass
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportInterface
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportInterfaceForImplements

class KNapiTSClassCodeGen(val clazz: KSClassDeclaration) : IKNapiCodeGenerator {
    /**
     * Member generators: each output is trimmed at the end, and the outputs are joined with no
     * separator inside the braces.
     */
    val codegens : MutableList<IKNapiCodeGenerator> = mutableListOf()
    override fun generate() : String {
        val docString = if (clazz.docString != null) "/** ${clazz.docString} */" else ""
        // Interface is checked before abstract class, and abstract class before plain class.
        val type = if (clazz.isInterface()) "interface" else if(clazz.isAbstractClass()) "abstract class" else "class"
        return """
        |
        |$docString
        |export declare $type ${clazz.canonicalName()} ${extendsClass()}${implementsInterfaces()}{
        |   ${codegens.joinToString("") { it.generate().trimEnd()}}
        |}
        |
        |
        """.trimMargin()
    }

    private fun extendsClass() : String {
        // Takes the first supertype that is not an interface and is export-marked as a class or
        // interface; for example, a parent Base gives "extends Base ", and no match gives an empty
        // string.
        val superClass = clazz.superTypes.toList()
            .map { it.resolve().declaration }
            .filter { it is KSClassDeclaration && !it.isInterface() }
            .find { it.isNapiExportClass() || it.isNapiExportInterface() }

        return if (superClass == null) "" else "extends ${superClass.canonicalName()} "
    }

    private fun implementsInterfaces() : String {
        // Only interfaces marked for implements are listed. Two of them give "implements A, B "
        // (an interface takes "extends A, B "), and none gives an empty string.
        val interfaces = clazz.superTypes.toList()
            .map { it.resolve().declaration }
            .filterIsInstance<KSClassDeclaration>()
            .filter { it.isNapiExportInterfaceForImplements() }
            .joinToString(", ") { it.canonicalName() }

        val keyword = if (clazz.isInterface()) "extends" else "implements"
        return if (interfaces.isEmpty()) "" else "$keyword $interfaces "
    }

    fun addCodeGen(codegen : IKNapiCodeGenerator){
        codegens.add(codegen)
    }
}
