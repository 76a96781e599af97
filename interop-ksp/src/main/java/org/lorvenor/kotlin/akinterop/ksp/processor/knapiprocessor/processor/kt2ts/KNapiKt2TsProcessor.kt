/*
 * Acts as a KSP symbol processor that finds declarations carrying the four export annotations and
 * hands each one to every delegate in processors, so one compiler pass feeds several code
 * generators. Each round handles classes first, then interfaces, then top-level functions, then
 * type aliases, and each delegate sees them in that order. Declarations for which isNapiHide
 * returns true are dropped before any delegate is called. The class also implements
 * IKNapiKt2TsProcessor itself, so its per-kind methods and finish just forward the call to the
 * delegates in list order.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.processor.kt2ts

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSTypeAlias
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiAnnotation
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiHide

class KNapiKt2TsProcessor(
    private val processors: List<IKNapiKt2TsProcessor>
) : SymbolProcessor, IKNapiKt2TsProcessor {
    override fun process(resolver: Resolver): List<KSAnnotated> {
        // The annotation is matched by its fully qualified name, built from the configured package
        // and the annotation's type; symbols of another kind are silently dropped by
        // filterIsInstance.
        val classExportSymbols = resolver
            .getSymbolsWithAnnotation("${KNapiEnvironment.annotationFfiPackageName}.${KNapiAnnotation.EXPORT_CLASS.type}")
            .filterIsInstance<KSClassDeclaration>()
            .toList()
        classExportSymbols
            .filterNot {
                it.isNapiHide()
            }
            .forEach {
                processClass(it)
            }
        val interfaceExportSymbols = resolver
            .getSymbolsWithAnnotation("${KNapiEnvironment.annotationFfiPackageName}.${KNapiAnnotation.EXPORT_INTERFACE.type}")
            .filterIsInstance<KSClassDeclaration>()
            .toList()
        interfaceExportSymbols
            .filterNot {
                it.isNapiHide()
            }
            .forEach {
                processInterface(it)
            }
        val funcExportSymbols = resolver
            .getSymbolsWithAnnotation("${KNapiEnvironment.annotationFfiPackageName}.${KNapiAnnotation.EXPORT_FUNCTION.type}")
            .filterIsInstance<KSFunctionDeclaration>()
            .filterNot{ it.parentDeclaration != null}
            .toList()
        funcExportSymbols
            .filterNot {
                it.isNapiHide()
            }
            .forEach {
                processGlobalFunction(it)
            }

        val typeAliasExportSymbols = resolver
            .getSymbolsWithAnnotation("${KNapiEnvironment.annotationFfiPackageName}.${KNapiAnnotation.EXPORT_TYPEALIAS.type}")
            .filterIsInstance<KSTypeAlias>()
            .toList()
        typeAliasExportSymbols
            .filterNot {
                it.isNapiHide()
            }
            .forEach {
                processTypeAlias(it)
            }
        // Nothing is handed back for deferral, so no symbol is retried in a later round.
        return emptyList()
    }
    override fun processInterface(iface: KSClassDeclaration) {
        processors.forEach {
            it.processInterface(iface)
        }
    }

    override fun processClass(clazz: KSClassDeclaration) {
        processors.forEach {
            it.processClass(clazz)
        }
    }

    override fun processGlobalFunction(func: KSFunctionDeclaration) {
        processors.forEach {
            it.processGlobalFunction(func)
        }
    }

    override fun processTypeAlias(typeAlias: KSTypeAlias) {
        processors.forEach {
            it.processTypeAlias(typeAlias)
        }
    }

    override fun finish() {
        processors.forEach {
            it.finish()
        }
    }
}
