/*
 * Walks one KSP class declaration and reports the members chosen for export to an
 * IKNapiKtClassVisitor. A member is chosen either by its own annotation or by the class-level
 * exportAll flag, and a hide annotation removes it from either path. visit() runs a fixed
 * sequence: it checks for name clashes first, then reports constructors, enum or sealed cases,
 * properties, companion members and functions, and calls visitFinish last. The export flags are
 * always read from the outer class, so companion members follow the outer class's exportAll
 * setting.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.kt2ts

import com.google.devtools.ksp.isConstructor
import com.google.devtools.ksp.isPublic
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.FunctionKind
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.Modifier
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiAnnotation
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KtTypeConvertValidator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.napiExportClassExportAll
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.napiExportFieldMutable
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.napiExportInterfaceExportAll
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiConsBind
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportClass
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportField
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportInterface
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiHide
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiMethodBind
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.superClasses

class KNapiKtClassVisitForwarder(
    val clazz: KSClassDeclaration,
    private val visitor: IKNapiKtClassVisitor
) {

    /**
     * Every callback for this class comes from this one call. visitFinish runs only after all
     * constructors, cases, properties and methods have been passed to the visitor.
     */
    fun visit() {
        checkOverloads(clazz)
        visitConstructors()
        visitEnumCases()
        visitProperties(clazz)
        visitCompanionObject()
        visitFunctions(clazz)
        visitEnumMethods()
        visitor.visitFinish()
    }

    /**
     * 检查重载方法在导出时是否存在名称冲突
     * 规则：如果多个重载方法被导出到相同的名称，报错提示
     */
    private fun checkOverloads(cls: KSClassDeclaration) {
        // The outer class's flags decide the export mode. They are read from clazz, while the
        // functions come from cls.
        val isExportClass = clazz.isNapiExportClass()
        val isExportClassAll = clazz.napiExportClassExportAll()
        val isExportInterface = clazz.isNapiExportInterface()
        val isExportInterfaceAll = clazz.napiExportInterfaceExportAll()

        // 如果既不是 @KNExportClass 也不是 @KNExportInterface，直接返回
        if (!isExportClass && !isExportInterface) return

        // 收集所有将被导出的方法
        val exportedFunctions = mutableListOf<KSFunctionDeclaration>()

        // getAllFunctions includes inherited and constructor functions, so both kinds are filtered
        // the same way visitFunctions filters them. This keeps the clash check in step with what
        // is actually exported.
        for (func in cls.getAllFunctions()) {
            if (func.isNapiHide()) continue

            // 1. 检查显式的 @KNExportFunction 注解
            if (func.isNapiMethodBind()) {
                exportedFunctions.add(func)
                continue
            }

            // 2. 检查全量导出（exportAll = true）
            if ((isExportClass && isExportClassAll) || (isExportInterface && isExportInterfaceAll)) {
                if (!func.isConstructor() && func.isPublic() && KtTypeConvertValidator.validate(func)) {
                    val funcName = func.simpleName.asString()
                    // Inherited members of Any such as toString have no containing file.
                    val isDefined = func.containingFile != null

                    val isNoneInherited =
                        funcName != "hashCode" &&
                                funcName != "toString" &&
                                funcName != "equals"

                    // A function is dropped only when it has no source file and is one of
                    // hashCode, toString or equals. For example, an inherited toString is skipped,
                    // a toString declared in source is kept, and a library function foo is kept.
                    if (!isDefined && !isNoneInherited) continue

                    exportedFunctions.add(func)
                }
            }
        }

        // 按导出名称分组
        val functionsByExportName = exportedFunctions.groupBy { it.exportName() }

        // 检查是否存在重载
        for ((exportName, functions) in functionsByExportName) {
            // A group with one entry exports under a unique name. Two functions exported as "load"
            // form a clash, even if only one of them is named load in Kotlin.
            if (functions.size <= 1) continue

            // 找到导出冲突，生成详细错误信息
            val className = cls.simpleName.asString()
            // The exportAll cases are tested first, so the message names the broadest annotation
            // in effect.
            val annotationUsed = when {
                isExportClassAll -> "@KNExportClass(exportAll = true)"
                isExportInterfaceAll -> "@KNExportInterface(exportAll = true)"
                isExportClass -> "@KNExportClass/@KNExportClass(exportAll = false)"
                isExportInterface -> "@KNExportInterface/@KNExportInterface(exportAll = false)"
                else -> "未知绑定类型"
            }

            val errorMsg = buildString {
                append("检测到重载方法被导出，KNapi 不支持方法重载。\n")
                append("类: $className\n")
                append("导出名: $exportName\n")
                append("导出方式: $annotationUsed\n")
                append("重载签名:\n")
                functions.forEach { func ->
                    val params = func.parameters.joinToString(", ") { param ->
                        val paramName = param.name?.asString() ?: "_"
                        // Each parameter is shown as name: resolved type, and "_" stands in for a
                        // parameter with no name.
                        val paramType = param.type.resolve().toString()
                        "$paramName: $paramType"
                    }
                    val originalName = func.simpleName.asString()
                    val isDirectlyAnnotated = func.isNapiMethodBind()
                    val exportFuncName = func.exportName()
                    // The rename hint appears only when the export name differs from the Kotlin
                    // name, which shows how two different methods ended up with the same export
                    // name.
                    val nameHint = if (exportFuncName != originalName) {
                        " (@KNExportFunction(name = \"$exportFuncName\"))"
                    } else ""
                    val annotationHint = if (isDirectlyAnnotated && !isExportClassAll && !isExportInterfaceAll) {
                        " (通过 @KNExportFunction 注解)"
                    } else ""
                    append("  - $originalName($params)$nameHint$annotationHint\n")
                }
            }

            // One error is reported per clashing export name. It is attached to the first function
            // in the group.
            KNapiEnvironment.logger.error(errorMsg, functions.first())
        }
    }

    private fun visitConstructors() {
        val constructors = clazz.getAllFunctions()
            .filter { it.isConstructor() }
            .toList()

        // 如果有显式标注的构造函数，只处理这些
        val annotatedConstructors = constructors.filter { it.isNapiConsBind() }

        // Explicitly bound constructors override the default logic. If every bound constructor is
        // also hidden, none is visited and there is no fallback to the public ones.
        if (annotatedConstructors.isNotEmpty()) {
            annotatedConstructors
                .filterNot { it.isNapiHide() }
                .forEach { visitor.visitConstructor(clazz, it) }
            return
        }

        // 否则使用默认逻辑
        val isExportAll = clazz.napiExportClassExportAll()
        if (isExportAll || KNapiEnvironment.enableAutoGenerateConstructor) {
            // Default constructors are reported only for plain classes that are not sealed.
            // Interfaces, objects, enums and sealed classes get none, even under exportAll.
            if (clazz.classKind.type != ClassKind.CLASS.type || clazz.modifiers.contains(Modifier.SEALED)) return

            // Abstract, non-public, hidden and type-invalid constructors are all skipped, the same
            // way exportAll treats functions.
            constructors
                .filter { !it.isAbstract && it.isPublic() && !it.isNapiHide() && KtTypeConvertValidator.validate(it) }
                .forEach { visitor.visitConstructor(clazz, it) }
        }
    }

    private fun iterateEnumCase(action: (KSClassDeclaration) -> Unit) {
        // Only an enum class has entries; for any other kind this does nothing.
        if (clazz.classKind.type != ClassKind.ENUM_CLASS.type) return

        // Entries appear as nested class declarations of kind ENUM_ENTRY.
        val cases = clazz.declarations.filter { it is KSClassDeclaration && it.classKind.type == ClassKind.ENUM_ENTRY.type }.toList()

        // Annotations are matched by their short name against the export-field annotation.
        val annotatedCases = cases.filter { cls ->
            cls.annotations.any { annotation ->
                listOf(KNapiAnnotation.EXPORT_FIELD.type).contains(annotation.shortName.asString())
            }
        }

        // 如果有显式标注的枚举项，只处理这些
        if (annotatedCases.isNotEmpty()) {
            annotatedCases
                .filterNot { it.isNapiHide() }
                .forEach { action(it as KSClassDeclaration) }
            return
        }

        // 否则使用默认逻辑
        val isClassExport = clazz.isNapiExportClass()
        val isExportAllFromClass = clazz.napiExportClassExportAll()
        // Without annotated entries, all non-hidden entries are exported only when the class uses
        // exportAll or the auto-generate constructor setting is on.
        if (!isExportAllFromClass && !KNapiEnvironment.enableAutoGenerateConstructor) return

        cases
            .filterNot { it.isNapiHide() }
            .forEach { action(it as KSClassDeclaration) }
    }

    private fun iterateSealedEnumCase(action: (KSClassDeclaration) -> Unit) {
        // A sealed class's object cases are reported through the same visitEnumCase callback as
        // enum entries.
        if (!clazz.modifiers.contains(Modifier.SEALED)) return

        // Only objects declared directly inside the sealed class and extending it count. Companion
        // objects and objects declared elsewhere are excluded.
        val cases = clazz.declarations.filter { declaration ->
            declaration is KSClassDeclaration &&
                    declaration.classKind.type == ClassKind.OBJECT.type &&
                    !declaration.isCompanionObject &&
                    declaration.superClasses().contains(clazz)
        }.toList()

        if (cases.isNotEmpty()) {
            cases.forEach { action(it as KSClassDeclaration) }
        }
    }

    private fun visitEnumCases() {
        iterateEnumCase { visitor.visitEnumCase(it) }
        iterateSealedEnumCase { visitor.visitEnumCase(it) }
    }

    private fun visitEnumMethods() {
    }

    /**
     * The member owner is cls, which can be the companion object, while the export mode still
     * comes from the outer clazz.
     */
    private fun visitFunctions(cls: KSClassDeclaration) {
        val isExportClass = clazz.isNapiExportClass()
        val isExportClassAll = clazz.napiExportClassExportAll()
        val isExportInterface = clazz.isNapiExportInterface()
        val isExportInterfaceAll = clazz.napiExportInterfaceExportAll()

        cls.getAllFunctions().forEach { func ->
            if (func.isNapiHide()) return@forEach

            // 1. 优先处理显式标注的方法
            if (func.isNapiMethodBind()) {
                // An explicit binding bypasses the public, constructor and type checks that apply
                // under exportAll.
                visitFunction(cls, func)
                return@forEach
            }

            // 2. 如果类是 exportAll，处理合适的方法
            if (
                (isExportClass && isExportClassAll) ||
                (isExportInterface && isExportInterfaceAll)
            ) {
                // 跳过构造函数
                if (func.isConstructor()) return@forEach

                // 跳过非公开方法
                if (!func.isPublic()) return@forEach

                // 检查参数类型是否可导出（跳过不可导出的方法）
                if (!KtTypeConvertValidator.validate(func)) return@forEach

                // 跳过未对外继承的默认方法
                val funcName = func.simpleName.asString()
                // This uses the same Any-member rule as checkOverloads, so the clash check and the
                // export agree on which functions count.
                val isDefined = func.containingFile != null

                // 过滤类成员中重载的继承方法
                val isNoneInherited =
                    funcName != "hashCode" &&
                            funcName != "toString" &&
                            funcName != "equals"

                if (!isDefined && !isNoneInherited) return@forEach

                visitFunction(cls, func)
            }
        }
    }

    private fun visitFunction(clazz: KSClassDeclaration, func: KSFunctionDeclaration) {
        // Every function of an object, including a companion, becomes static no matter its
        // function kind.
        if (clazz.classKind == ClassKind.OBJECT) {
            visitor.visitStaticMethod(clazz, func)
        } else {
            // For other classes, static functions map to static methods and member functions to
            // instance methods. Any other kind is reported as an error and not visited.
            when (func.functionKind) {
                FunctionKind.STATIC -> {
                    visitor.visitStaticMethod(clazz, func)
                }

                FunctionKind.MEMBER -> {
                    visitor.visitInstanceMethod(clazz, func)
                }

                else -> {
                    KNapiEnvironment.logger.error("不支持的函数类型 : ${func.functionKind}", func)
                }
            }
        }
    }

    private fun visitCompanionObject() {
        // Only the first companion found is used. If there is none, nothing is done.
        val companion = clazz.declarations.firstOrNull { d ->
            d is KSClassDeclaration && d.isCompanionObject
        } ?: return

        // The companion's members are reported with the companion as owner, so visitFunction
        // treats its functions as static.
        val companionCls = companion as KSClassDeclaration
        visitProperties(companionCls)
        visitFunctions(companionCls)
    }

    private fun visitProperties(cls: KSClassDeclaration) {
        val isExportClass = clazz.isNapiExportClass()
        val isExportClassAll = clazz.napiExportClassExportAll()
        val isExportInterface = clazz.isNapiExportInterface()
        val isExportInterfaceAll = clazz.napiExportInterfaceExportAll()

        // Annotations take priority over exportAll. A member with any export-field annotation is
        // handled by the first matching branch below and never reaches the exportAll branch.
        cls.getAllProperties().forEach { property ->
            if (property.isNapiHide()) return@forEach

            // 1. 优先使用显式注解
            if (property.isNapiExportField() && property.napiExportFieldMutable()) {
                // When a property has both annotations, the available accessors decide the
                // callback: both accessors give visitProperty, and one accessor gives only
                // visitGetter or visitSetter.
                when {
                    property.getter != null && property.setter != null -> {
                        visitor.visitProperty(cls, property)
                    }

                    property.getter != null -> {
                        visitor.visitGetter(cls, property)
                    }

                    property.setter != null -> {
                        visitor.visitSetter(cls, property)
                    }
                }
                return@forEach
            }

            // With only the export-field annotation, a property is read-only on the exported side
            // even if it has a setter.
            if (property.isNapiExportField()) {
                if (property.getter != null) {
                    visitor.visitGetter(cls, property)
                }
                return@forEach
            }

            // With only the mutable flag, just the setter is reported, and nothing happens if the
            // property has no setter.
            if (property.napiExportFieldMutable()) {
                if (property.setter != null) {
                    visitor.visitSetter(cls, property)
                }
                return@forEach
            }

            // 2. 如果类是 exportAll，处理合适的属性
            if (
                (isExportClass && isExportClassAll) ||
                (isExportInterface && isExportInterfaceAll)
            ) {
                // 跳过非公开属性
                if (!property.isPublic()) return@forEach

                when {
                    property.getter != null && property.setter != null -> {
                        visitor.visitProperty(cls, property)
                    }

                    property.getter != null -> {
                        visitor.visitGetter(cls, property)
                    }

                    property.setter != null -> {
                        visitor.visitSetter(cls, property)
                    }
                }
            }
        }
    }
}
