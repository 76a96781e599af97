package org.lorvenor.kotlin.akinterop.ksp

/**
 * 递归检查类型及其嵌套类型参数是否包含 ArkProxyRef 标记。
 * 
 * 处理 List<@KNArkProxy Type> 这类只有内部元素使用 ArkProxyRef 的情况。
 */
private fun containsArkProxy(type: ExportType): Boolean {
    // 直接使用 KSP 标记，无需文本解析
    return type.isArkProxy || type.arguments.any { containsArkProxy(it) }
}

/**
 * 递归收集类型中所有 ArkProxyRef FQN。
 * 
 * 处理 List<@KNArkProxy Type> 这类只有内部元素使用 ArkProxyRef 的情况。
 */
private fun collectArkProxyFqns(type: ExportType): Set<String> {
    // 直接从 KSP 解析的标记收集 FQN
    return buildSet {
        // Only the marked type is added, not its container: List<@KNArkProxy Foo> yields just
        // Foo's FQN.
        if (type.isArkProxy) {
            add(type.fqn)
        }
        // Recurses through every argument, so proxies nested at any depth, as in Map<K,
        // List<@KNArkProxy V>>, are found.
        type.arguments.forEach { arg -> addAll(collectArkProxyFqns(arg)) }
    }
}

private fun anyArkProxy(params: List<ParamInfo>): Boolean {
    return params.any { containsArkProxy(it.type) }
}

private fun anyMethodArkProxy(methods: List<MethodExportInfo>): Boolean {
    return methods.any { anyArkProxy(it.parameters) || containsArkProxy(it.returnType) }
}

/**
 * 收集 ClassExportInfo 中所有 ArkProxyRef 类型 FQN。
 * 
 * 递归检查所有类型元数据中的 ArkProxyRef 标记和 FQN。
 */
fun ClassExportInfo.arkProxyFqns(): Set<String> {
    // A set, so a proxy type used by several members appears once and yields one import.
    return buildSet {
        constructorParams.forEach { addAll(collectArkProxyFqns(it.type)) }
        methods.forEach { m ->
            m.parameters.forEach { addAll(collectArkProxyFqns(it.type)) }
            addAll(collectArkProxyFqns(m.returnType))
        }
        properties.forEach { addAll(collectArkProxyFqns(it.type)) }
        staticMethods.forEach { m ->
            m.parameters.forEach { addAll(collectArkProxyFqns(it.type)) }
            addAll(collectArkProxyFqns(m.returnType))
        }
        staticProperties.forEach { addAll(collectArkProxyFqns(it.type)) }
    }
}

/**
 * 收集 FunctionExportInfo 中所有 ArkProxyRef 类型 FQN。
 * 
 * 递归检查所有类型元数据中的 ArkProxyRef 标记和 FQN。
 */
fun FunctionExportInfo.arkProxyFqns(): Set<String> {
    return buildSet {
        parameters.forEach { addAll(collectArkProxyFqns(it.type)) }
        addAll(collectArkProxyFqns(returnType))
    }
}

/**
 * 收集 ObjectExportInfo 中所有 ArkProxyRef 类型 FQN。
 * 
 * 递归检查所有类型元数据中的 ArkProxyRef 标记和 FQN。
 */
fun ObjectExportInfo.arkProxyFqns(): Set<String> {
    // Objects have no constructor or static members, so only methods and properties are scanned.
    return buildSet {
        methods.forEach { m ->
            m.parameters.forEach { addAll(collectArkProxyFqns(it.type)) }
            addAll(collectArkProxyFqns(m.returnType))
        }
        properties.forEach { addAll(collectArkProxyFqns(it.type)) }
    }
}

/**
 * 收集 TopLevelPropertyExportInfo 中所有 ArkProxyRef 类型 FQN。
 * 
 * 递归检查类型元数据中的 ArkProxyRef 标记和 FQN。
 */
fun TopLevelPropertyExportInfo.arkProxyFqns(): Set<String> {
    return collectArkProxyFqns(type)
}

/**
 * 检查 ClassExportInfo 中是否有任何位置使用了 ArkProxyRef（递归）。
 * 
 * 递归检查所有类型元数据的 ArkProxyRef 标记。
 */
fun ClassExportInfo.hasArkProxyUsage(): Boolean {
    // Matches arkProxyFqns().isNotEmpty() but stops at the first hit without building a set.
    if (anyArkProxy(constructorParams)) return true
    if (anyMethodArkProxy(methods)) return true
    if (properties.any { containsArkProxy(it.type) }) return true
    if (anyMethodArkProxy(staticMethods)) return true
    if (staticProperties.any { containsArkProxy(it.type) }) return true
    return false
}

/**
 * 检查 FunctionExportInfo 中是否使用了 ArkProxyRef（递归）。
 * 
 * 递归检查所有类型元数据的 ArkProxyRef 标记。
 */
fun FunctionExportInfo.hasArkProxyUsage(): Boolean {
    return anyArkProxy(parameters) || containsArkProxy(returnType)
}

/**
 * 检查 ObjectExportInfo 中是否使用了 ArkProxyRef（递归）。
 * 
 * 递归检查所有类型元数据的 ArkProxyRef 标记。
 */
fun ObjectExportInfo.hasArkProxyUsage(): Boolean {
    if (anyMethodArkProxy(methods)) return true
    if (properties.any { containsArkProxy(it.type) }) return true
    return false
}

/**
 * 检查 TopLevelPropertyExportInfo 是否使用了 ArkProxyRef（递归）。
 * 
 * 递归检查类型元数据的 ArkProxyRef 标记。
 */
fun TopLevelPropertyExportInfo.hasArkProxyUsage(): Boolean {
    return containsArkProxy(type)
}

/**
 * 将 ArkProxyRef FQN 转换为 import 语句组件（packagePath, className）。
 */
fun arkProxyFqnToImport(fqn: String): Pair<String, String> {
    // Splits at the last dot, so a nested name like a.b.Outer.Inner gives ("a.b.Outer", "Inner").
    val lastDot = fqn.lastIndexOf(".")
    return if (lastDot >= 0) {
        Pair(fqn.substring(0, lastDot), fqn.substring(lastDot + 1))
    } else {
        // An FQN with no dot gives an empty package path; callers must handle that case.
        Pair("", fqn)
    }
}
