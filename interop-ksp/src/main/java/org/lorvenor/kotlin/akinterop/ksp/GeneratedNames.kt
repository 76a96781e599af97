/*
 * Builds the identifiers used for generated wrappers, property accessors, constructors, reverse
 * proxies and proxy classes, and the names of per-file registration functions and generated files.
 * Every user-supplied part goes through safeIdentifier, so names with dots, dashes or a leading
 * digit still produce legal Kotlin identifiers. Package names also go through
 * pascalCaseIdentifier, which drops the dots and capitalises each segment.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.symbol.KSFile

object GeneratedNames {
    fun topLevelFunctionWrapper(kotlinName: String): String =
        "$WRAPPER_PREFIX${safeIdentifier(kotlinName)}"

    fun topLevelPropertyGetter(propName: String): String =
        "ffiExport_get_${safeIdentifier(propName)}"

    fun topLevelPropertySetter(propName: String): String =
        "ffiExport_set_${safeIdentifier(propName)}"

    fun memberWrapper(ownerPrefix: String, kotlinName: String): String =
        "$WRAPPER_PREFIX${safeIdentifier(ownerPrefix)}_${safeIdentifier(kotlinName)}"

    fun propertyGetter(ownerPrefix: String, propertyName: String): String =
        "$WRAPPER_PREFIX${safeIdentifier(ownerPrefix)}_get_${safeIdentifier(propertyName)}"

    fun propertySetter(ownerPrefix: String, propertyName: String): String =
        "$WRAPPER_PREFIX${safeIdentifier(ownerPrefix)}_set_${safeIdentifier(propertyName)}"

    fun classConstructorWrapper(className: String): String =
        "$WRAPPER_PREFIX${safeIdentifier(className)}$CONSTRUCTOR_WRAPPER_SUFFIX"

    fun reverseProxyBuilder(interfaceName: String): String =
        "$REVERSE_PROXY_PREFIX${safeIdentifier(interfaceName)}"

    /**
     * The JS name is appended only when it differs from the Kotlin name, e.g. name "run" with
     * jsName "runJs" gives prefix+"Iface_run_runJs", while equal names give prefix+"Iface_run".
     */
    fun reverseProxyMethod(interfaceName: String, method: InterfaceMethodInfo): String =
        "$REVERSE_PROXY_PREFIX${safeIdentifier(interfaceName)}_${safeIdentifier(method.name)}${
            if (method.jsName == method.name) "" else "_${safeIdentifier(method.jsName)}"
        }"

    fun proxyClass(interfaceName: String): String =
        "FFIProxy_${safeIdentifier(interfaceName)}"

    fun interfaceFromNapiFunction(interfaceName: String): String =
        "toFFIProxy_${safeIdentifier(interfaceName)}"

    fun classFromNapiFunction(className: String): String =
        "toK${safeIdentifier(className)}"

    /**
     * For example, package "com.ex" and file "Main.kt" give "registerComExMainExports"; an empty
     * package gives "registerMainExports".
     */
    fun perFileRegisterFunction(file: KSFile): String =
        "register${pascalCaseIdentifier(file.packageName.asString())}${safeIdentifier(file.fileName.removeSuffix(".kt"))}Exports"

    fun perFileSpecName(file: KSFile): String =
        "FFIExports_${pascalCaseIdentifier(file.packageName.asString())}_${safeIdentifier(file.fileName.removeSuffix(".kt"))}"

    /**
     * The wrapper prefix is stripped first, so it does not repeat inside the file name.
     */
    fun functionFileSpec(info: FunctionExportInfo): String =
        "FFIFn_${safeIdentifier(info.wrapperFunctionName.removePrefix(WRAPPER_PREFIX))}"

    fun classFileSpec(info: ClassExportInfo): String =
        "FFIClass_${safeIdentifier(info.className)}"

    fun objectFileSpec(info: ObjectExportInfo): String =
        "FFIObject_${safeIdentifier(info.objectName)}"

    /**
     * Package name in PascalCase, e.g. "com.ex" gives "ComEx" and "" gives "".
     */
    fun pascalCaseIdentifier(raw: String): String =
        raw.split('.').filter { it.isNotEmpty() }
            .joinToString("") { safeIdentifier(it).replaceFirstChar { ch -> ch.uppercaseChar() } }

    // 非字母数字字符替换为下划线，首字符不能为数字；结果为空时返回 "_"
    fun safeIdentifier(raw: String): String =
        raw.mapIndexed { index, ch ->
            when {
                // Underscores are kept as they are, even in the first position.
                ch == '_' -> ch
                // A digit is kept only after the first character; isLetterOrDigit accepts Unicode
                // letters too. For example, "1a-b" gives "_a_b".
                ch.isLetterOrDigit() && (index > 0 || !ch.isDigit()) -> ch
                else -> '_'
            }
        }.joinToString("").ifEmpty { "_" }
}
