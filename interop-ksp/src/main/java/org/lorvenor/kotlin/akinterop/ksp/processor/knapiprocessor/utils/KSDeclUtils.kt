/*
 * Extension helpers that decide from a KSP symbol's annotations whether classes, interfaces,
 * functions and properties are exported, and under what name. Annotations are matched by short
 * name against the type strings in KNapiAnnotation. For functions and properties, a missing
 * annotation falls back to the declaration returned by findOverridee, so overrides inherit export
 * status, name and mutability. String arguments are trimmed and unquoted, with blanks treated as
 * absent. Boolean arguments count only when they are exactly true.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils

import com.google.devtools.ksp.isConstructor
import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.FunctionKind
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSAnnotation
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSModifierListOwner
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSTypeReference
import com.google.devtools.ksp.symbol.Modifier
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiAnnotation
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KtTypes

internal fun KSDeclaration.isNapiExportClass(): Boolean {
    return isNapiBind(KNapiAnnotation.EXPORT_CLASS)
}

internal fun KSDeclaration.isNapiExportInterface(): Boolean {
    return isNapiBind(KNapiAnnotation.EXPORT_INTERFACE)
}

internal fun KSClassDeclaration.isNapiExportInterfaceForImplements(): Boolean {
    if (!isInterface()) return false
    if (!isNapiExportInterface()) return false
    // @ExportInterface(exportAll = false) 的接口只用于 implements
    return !napiExportInterfaceExportAll()
}

/**
 * The smart cast makes this call resolve to the more specific KSClassDeclaration overload, so it
 * does not recurse. Class declarations get nested-aware names, and every other declaration gets
 * its bare simple name.
 */
internal fun KSDeclaration.canonicalName(): String {
    if (this is KSClassDeclaration) return canonicalName()
    return simpleName.asString()
}

internal fun KSAnnotated.isNapiHide() : Boolean {
    return isNapiBind(KNapiAnnotation.HIDE)
}

internal fun KSModifierListOwner.hasAbstract(): Boolean {
    return modifiers.contains(Modifier.ABSTRACT)
}

/**
 * Only MEMBER functions consult the overridden function. Top-level functions and other kinds are
 * exported only if they carry the annotation themselves.
 */
internal val KSFunctionDeclaration.isNapiExportFunction : Boolean get() {
    if (isNapiBind(KNapiAnnotation.EXPORT_FUNCTION)) return true
    if (functionKind == FunctionKind.MEMBER) {
        val overridee = findOverridee() ?: return false
        return overridee.isNapiBind(KNapiAnnotation.EXPORT_FUNCTION)
    }
    return false
}

// 自身的 ExportFunction 注解，没有时取被覆盖函数的 ExportFunction 注解
private fun KSFunctionDeclaration.exportFunctionAnnotationOrNull(): KSAnnotation? {
    // The function's own annotation wins even when it has no name argument. For example, a bare
    // own @ExportFunction over an overridden one with name = "x" yields null here, and exportName
    // falls back to simpleName.
    return annotations.firstOrNull { it.shortName.asString() == KNapiAnnotation.EXPORT_FUNCTION.type }
        ?: findOverridee()?.annotations?.firstOrNull { it.shortName.asString() == KNapiAnnotation.EXPORT_FUNCTION.type }
}

/**
 * Returns null when no ExportFunction annotation is found, or when its name argument is missing or
 * blank.
 */
internal fun KSFunctionDeclaration.napiExportFunctionNameArgOrNull(): String? {
    val ann = exportFunctionAnnotationOrNull() ?: return null
    return ann.exportArgString("name")
}

// 如果 KSDeclaration 或者 ksFunction 的 superKSFun 有 ExportFunction 注解, name 取这个值
internal fun KSFunctionDeclaration.exportName(): String {
    napiExportFunctionNameArgOrNull()?.let { return it }
    return simpleName.asString()
}

internal fun KSClassDeclaration.napiExportClassExportAll(): Boolean {
    val ann = annotations.firstOrNull { it.shortName.asString() == KNapiAnnotation.EXPORT_CLASS.type } ?: return false
    // Uses an equality check against true, so a missing argument or any non-Boolean value reads as
    // false.
    val v = ann.arguments.firstOrNull { it.name?.asString() == "exportAll" }?.value
    return v == true
}

/**
 * 注解参数 argName 的字符串值，去掉首尾空白和首尾双引号；结果为空时返回 null。
 */
private fun KSClassDeclaration.annotationArgString(ann: KSAnnotation, argName: String): String? {
    // The value "\" foo \"" becomes "foo" after trim, removeSurrounding and a second trim. A value
    // of only spaces or a bare pair of quotes ends empty and yields null.
    val v = ann.arguments.firstOrNull { it.name?.asString() == argName }?.value ?: return null
    val s = (v as? String ?: v.toString()).trim().removeSurrounding("\"").trim()
    return s.takeIf { it.isNotEmpty() }
}

internal fun KSClassDeclaration.napiExportClassNameArgOrNull(): String? {
    val ann = annotations.firstOrNull { it.shortName.asString() == KNapiAnnotation.EXPORT_CLASS.type } ?: return null
    return annotationArgString(ann, "name")
}

/**
 * ExportInterface(name = ..., exportAll = ...) 的 exportAll 参数，默认 false。
 */
internal fun KSClassDeclaration.napiExportInterfaceExportAll(): Boolean {
    val ann = annotations.firstOrNull { it.shortName.asString() == KNapiAnnotation.EXPORT_INTERFACE.type } ?: return false
    val v = ann.arguments.firstOrNull { it.name?.asString() == "exportAll" }?.value
    return v == true
}

/**
 * ExportInterface(name = ..., exportAll = ...) 的 name 参数。为空时返回 null。
 */
internal fun KSClassDeclaration.napiExportInterfaceNameArgOrNull(): String? {
    val ann = annotations.firstOrNull { it.shortName.asString() == KNapiAnnotation.EXPORT_INTERFACE.type } ?: return null
    return annotationArgString(ann, "name")
}

// 嵌套类型使用嵌套类型的名称标识（包含外部类信息）
internal fun KSClassDeclaration.canonicalName(): String {
    // The ArkProxy check runs before any name lookup, so annotated names are ignored for proxy
    // subtypes.
    if (isArkProxy()) return "ESObject"
    val exportClassName = napiExportClassNameArgOrNull()
    val exportInterfaceName = napiExportInterfaceNameArgOrNull()
    // When both ExportInterface and ExportClass names are present, the interface name takes
    // priority.
    val actualName = exportInterfaceName
        ?: exportClassName
        ?: simpleName.asString()
    // Top-level classes stop here with the bare name, and only nested classes get a prefix.
    val parentDec = (parentDeclaration as? KSClassDeclaration) ?: return actualName
    // The prefix comes from the parent's qualified name, not its exported name. For example, with
    // parent com.x.Outer.Mid the package com.x is removed, giving "Outer.Mid", then "Outer_Mid",
    // and the result is "Outer_Mid_Inner". A null qualified name falls back to this class's own
    // simple name.
    val parentDecName = parentDec.qualifiedName?.asString()?.removePrefix(packageName.asString() + ".")?.replace(".", "_") ?: simpleName.asString()
    return parentDecName + "_" + actualName
}


/**
 * 判断是否是泛型类型
 */
internal fun KSClassDeclaration.isGenericType(): Boolean =
    // 判断类是否是泛型（是否定义了类型参数）
    this.typeParameters.isNotEmpty()

/**
 * These compare classKind, so isClass rejects interfaces, objects, enum classes and annotation
 * classes.
 */
internal fun KSClassDeclaration.isInterface(): Boolean = this.classKind.type == ClassKind.INTERFACE.type
internal fun KSClassDeclaration.isClass(): Boolean = this.classKind.type == ClassKind.CLASS.type
internal fun KSClassDeclaration.isAbstractClass(): Boolean = this.hasAbstract()
internal const val ARKPROXY_QUALIFIEDNAME = "org.lorvenor.kotlin.akinterop.types.ArkProxy"
internal const val ARKOBJECT_QUALIFIEDNAME = "org.lorvenor.kotlin.akinterop.types.ArkObject"

/**
 * Only direct supertypes are resolved and compared by qualified name, so a class that extends a
 * subclass of ArkProxy does not match.
 */
internal fun KSClassDeclaration.isArkProxy(): Boolean {
    return this.superTypes.any { superType ->
        val type = superType.resolve().declaration as? KSClassDeclaration
        type?.qualifiedName?.asString() == ARKPROXY_QUALIFIEDNAME
    }
}

/**
 * References that resolve to a type parameter or any other non-class declaration return false.
 */
internal fun KSTypeReference.isArkProxy(): Boolean {
    val type = this.resolve().declaration as? KSClassDeclaration ?: return false
    return type.isArkProxy()
}

/**
 * Keeps direct supertypes that are classes and are not Any, dropping interfaces. Each reference is
 * resolved twice. The list cast holds because the filter admits only KSClassDeclaration.
 */
internal fun KSClassDeclaration.superClasses(): List<KSClassDeclaration> {
    return this.superTypes
        .filter { ktTypeRef -> !KtTypes.isAny(ktTypeRef.resolve()) }  // skip Any
        .map { ktTypeRef -> ktTypeRef.resolve().declaration }
        .filter { declaration -> declaration is KSClassDeclaration && declaration.isClass() }
        .toList() as List<KSClassDeclaration>
}

// 特定函数判断
internal fun KSFunctionDeclaration.isNapiConsBind(): Boolean = this.isConstructor() && this.isNapiExportFunction
/**
 * Constructors and ordinary functions are split by isConstructor, and both still require
 * isNapiExportFunction.
 */
internal fun KSFunctionDeclaration.isNapiMethodBind(): Boolean = !this.isConstructor() && this.isNapiExportFunction



internal fun KSFunctionDeclaration.isGenericType(): Boolean =
    // 判断函数是否是泛型（是否定义了类型参数）
    this.typeParameters.isNotEmpty()

internal fun KSFunctionDeclaration.isSuspend(): Boolean =
    // 判断函数是否是suspend函数
    this.modifiers.contains(Modifier.SUSPEND)

/**
 * Matching uses the short name only, so any annotation with the same simple name counts, whatever
 * its package.
 */
internal fun KSAnnotated.isNapiBind(annotation: KNapiAnnotation) : Boolean {
    return this.annotations.any { it.shortName.asString() == annotation.type }
}

internal fun KSPropertyDeclaration.isNapiExportField(): Boolean {
    // Unlike isNapiExportFunction, this fallback to the overridden property applies to every
    // property, not only members.
    return this.isNapiBind(KNapiAnnotation.EXPORT_FIELD) || this.findOverridee()?.isNapiBind(KNapiAnnotation.EXPORT_FIELD) == true
}

// 自身的 ExportField 注解，没有时取被覆盖属性的 ExportField 注解
private fun KSPropertyDeclaration.exportFieldAnnotationOrNull(): KSAnnotation? {
    return annotations.firstOrNull { it.shortName.asString() == KNapiAnnotation.EXPORT_FIELD.type }
        ?: findOverridee()?.annotations?.firstOrNull { it.shortName.asString() == KNapiAnnotation.EXPORT_FIELD.type }
}

/**
 * 注解参数 argName 的字符串值，去掉首尾空白和首尾双引号；结果为空时返回 null。
 */
private fun KSAnnotation.exportArgString(argName: String): String? {
    val v = arguments.firstOrNull { it.name?.asString() == argName }?.value ?: return null
    val s = (v as? String ?: v.toString()).trim().removeSurrounding("\"").trim()
    return s.takeIf { it.isNotEmpty() }
}

/**
 * An own ExportField annotation hides the overridden one, so a mutable argument that appears only
 * on the overridden property is ignored here.
 */
internal fun KSPropertyDeclaration.napiExportFieldMutable(): Boolean {
    val ann = exportFieldAnnotationOrNull() ?: return false
    val ret = ann.arguments.firstOrNull { it.name?.asString() == "mutable" }?.value
    return ret == true
}

private fun KSPropertyDeclaration.napiExportFieldNameArgOrNull(): String? {
    val ann = exportFieldAnnotationOrNull() ?: return null
    return ann.exportArgString("name")
}

// 如果属性或者被覆盖的属性有 ExportField 注解, name 取这个值
internal fun KSPropertyDeclaration.exportName(): String {
    // For example, override val a with no annotation, overriding a property marked with
    // ExportField(name = "b"), exports as "b". Without any name argument, it exports as "a".
    napiExportFieldNameArgOrNull()?.let { return it }
    return simpleName.asString()
}

/** abstract 类的实现类名：simpleName + "Impl" */
internal fun abstractImplClassName(simpleName: String) = "${simpleName}Impl"

/** interface 的代理类名：simpleName + "Proxy" */
internal fun interfaceProxyClassName(simpleName: String) = "${simpleName}Proxy"
