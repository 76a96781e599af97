/*
 * Decides whether a KSP type, or every parameter and return type of a function, is supported for
 * export. A type passes if KtTypes classifies it as a supported kind, if it is whitelisted, or if
 * its declaration carries one of the export annotations. Function checks log a warning against the
 * function when a type is rejected.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common

import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSType

/**
 *
 * 类型有效性验证
 *
 */
object KtTypeConvertValidator {

    fun validate(type: KSType): Boolean {
        if ( // 基本类型
            KtTypes.isString(type) || KtTypes.isNumber(type) || KtTypes.isNumberArray(type) ||
            KtTypes.isUnit(type) || KtTypes.isAny(type) || KtTypes.isGenericType(type) ||
            KtTypes.isArrayBuffer(type)) {
            return true
        }

        if (// 特殊类型
            KtTypes.isFunction(type) ||
            // 复合类型
            KtTypes.isMap(type) || KtTypes.isSet(type) || KtTypes.isList(type) || KtTypes.isByteArray(type)) {
            // These types are valid only if every type argument is valid, checked recursively.
            // With no arguments the result is true; a star projection has no type to convert, so
            // it is invalid.
            return type.arguments.all {
                it.type?.let { argType -> validate(argType.resolve()) } ?: false
            }
        }

        // 白名单
        if (KtTypes.isWhiteList(type)) {
            return true
        }

        // Annotations are compared by short name only, against the type values of the three export
        // annotations.
        if (type.declaration.annotations.any {
                it.shortName.asString() in
                    listOf(
                        KNapiAnnotation.EXPORT_CLASS.type,
                        KNapiAnnotation.EXPORT_INTERFACE.type,
                        KNapiAnnotation.EXPORT_TYPEALIAS.type
                    )
            }) {
            return true
        }

        // Any type not matched by the checks above is rejected.
        return false
    }

    fun validate(func: KSFunctionDeclaration): Boolean {
        // Here all() stops at the first invalid parameter, so only that parameter gets a warning
        // and later parameters are not checked.
        val parameterResult = func.parameters.all {
            val result = validate(it.type.resolve())
            if (!result) {
                KNapiEnvironment.logger.warn("不支持导出的类型 : ${it.type.resolve()}，请检查是否是系统 / 三方类型 / 已添加导出注解", func)
            }
            result
        }

        // The return type is checked even when a parameter has failed, so one call can log two
        // warnings. A function with no return type reference counts as valid here.
        val returnTypeResult = if (func.returnType != null) {
            val result = validate(func.returnType!!.resolve())
            if (!result) {
                KNapiEnvironment.logger.warn("不支持的类型 : ${func.returnType!!.resolve()}，请检查是否是系统 / 三方类型 / 已添加导出注解", func)
            }
            result
        } else {
            true
        }

        return parameterResult && returnTypeResult
    }
}
