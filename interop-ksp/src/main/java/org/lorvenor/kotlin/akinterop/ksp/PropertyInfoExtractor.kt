package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSType
import com.google.devtools.ksp.symbol.KSValueParameter

/**
 * 将 KSValueParameter 转换为 ParamInfo（自动解析类型）。
 *
 * @receiver KSP 函数参数
 * @param index 未命名参数的回退后缀序号（参数 name 为 null 时使用 `p<index>`）
 */
internal fun KSValueParameter.toParamInfo(index: Int): ParamInfo {
    return toParamInfo(index, type.resolve())
}

/**
 * 将 KSValueParameter 转换为 ParamInfo（使用预解析的 KSType）。
 *
 * 当已经解析过参数类型时（例如同时提取 paramNames/paramTypes 的场景），
 * 传入预解析的 KSType 避免重复调用 `type.resolve()`。
 *
 * @receiver KSP 函数参数
 * @param index 未命名参数的回退后缀序号（参数 name 为 null 时使用 `p<index>`）
 * @param resolvedType 预解析的 KSType（由调用方确保已调用过 `type.resolve()`）
 */
internal fun KSValueParameter.toParamInfo(index: Int, resolvedType: KSType): ParamInfo {
    // An unnamed parameter gets the name "p" plus its position, so index 2 becomes "p2". These
    // fallback names are not checked against real parameter names.
    val paramName = this.name?.asString() ?: "p$index"
    val type = resolvedType.toExportType()
    // An empty fully-qualified name is replaced with kotlin.Any, so the emitted parameter always
    // has a type name.
    return ParamInfo(
        name = paramName,
        type = if (type.fqn.isEmpty()) type.copy(fqn = "kotlin.Any") else type,
        hasDefault = hasDefault
    )

}

/**
 * 从 KSPropertyDeclaration 提取属性信息。
 *
 * 提取属性名称、类型、只读状态、自定义名称（来自 KNExportField）。
 *
 * 使用 [isExportableType] 判断是否可导出，使用 [toExportType] 构建类型描述。
 *
 * @param prop KSP 属性声明
 * @param ownerName 所属类名（用于错误消息）
 * @param logger 日志记录器（用于报告类型不兼容错误）
 * @return [PropertyExportInfo] 或 null（类型不兼容时返回 null 并通过 logger 报错）
 */
internal fun extractPropertyInfo(
    prop: KSPropertyDeclaration,
    ownerName: String,
    logger: KSPLogger,
    wrapperPrefix: String,
    errorSite: String,
    context: CodegenContext = CodegenContext.isolated()
): PropertyExportInfo? {
    val propSimpleName = prop.simpleName.asString()
    val ksType = prop.type.resolve()
    val typeFqn = ksType.qualifiedTypeName()

    // 使用注册表判断类型是否可导出
    if (!ksType.isExportableType(context.typeRegistry)) {
        // The message shows only the simple type name, so "a.b.Foo" is reported as "Foo".
        logger.error(
            "@KNExportClass '$ownerName': $errorSite '$propSimpleName' has unsupported type " +
                "'${typeFqn.substringAfterLast('.')}'",
            prop
        )
        // A null result means the property is skipped. The error is already logged here, so
        // callers should not report it again.
        return null
    }

    // 提取自定义字段名称
    val fieldAnnotation = prop.findAnnotation(KN_EXPORT_FIELD_FQN)
    // If the KNExportField annotation is missing, or gives no custom name, the JS name stays the
    // Kotlin name.
    val jsName = fieldAnnotation?.extractCustomName(propSimpleName) ?: propSimpleName

    // 判断是否只读
    val isReadOnly = prop.resolveReadOnly()

    // Read-only properties get no setter name. The getter name comes from wrapperPrefix and the
    // Kotlin name, not the JS name.
    return PropertyExportInfo(
        jsName = jsName,
        type = ksType.toExportType(),
        isReadOnly = isReadOnly,
        getterWrapperName = context.names.propertyGetter(wrapperPrefix, propSimpleName),
        setterWrapperName = if (isReadOnly) null else context.names.propertySetter(wrapperPrefix, propSimpleName),
        kotlinName = propSimpleName
    )
}
