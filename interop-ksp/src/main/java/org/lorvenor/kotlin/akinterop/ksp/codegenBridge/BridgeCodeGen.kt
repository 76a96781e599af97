/*
 * Generates Kotlin bridge source text from BridgeAbstractClassModel descriptions, emitting one
 * class per model. An interface model becomes a proxy class that holds an ArkObject ref and
 * forwards its abstract properties and all of its listed methods to that ref. Any other model
 * becomes a subclass implementing ArkExtendableProxy: its abstract members go through ref, while
 * wrappedObj members keep the inherited behavior. Most member generators return an indented
 * snippet ending in a blank line, and the two body builders join these snippets and close the
 * brace. Values of non-primitive types are converted by expressions from BridgeTypeCodegen, which
 * are pasted in verbatim.
 */
package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

object BridgeCodeGen {
    // 类型 bridge 以字符串拼接出带缩进的 Kotlin 源码
    fun generateFile(models: List<BridgeAbstractClassModel>): String {
        // An empty list gives an empty string rather than a file holding only separators;
        // otherwise each model's class is separated from the next by one blank line.
        if (models.isEmpty()) return ""
        return models.joinToString("\n\n") { generateTypeBridge(it) }
    }

    private fun generateTypeBridge(model: BridgeAbstractClassModel): String {
        // isInterface picks between two forms: a proxy that delegates to an existing ArkObject, or
        // a subclass that extends the type and forwards only its abstract members.
        val body = if (model.isInterface) {
            generateInterfaceProxyBody(model)
        } else {
            generateImplBody(model)
        }
        return body
    }

    private fun generateImplBody(model: BridgeAbstractClassModel): String {
        val typeName = model.simpleName
        val implName = BridgeNames.implClassName(model.simpleName)
        // Primary constructor parameters are redeclared with any trailing '?' removed, so "name:
        // kotlin.String?" becomes "name: kotlin.String", and are then passed positionally to the
        // superclass constructor.
        val ctorParams = model.constructorParams.joinToString(", ") {
            "${it.name}: ${it.kotlinType.removeSuffix("?")}"
        }
        // This name set lets the open-property overrides below take their initial value from a
        // constructor parameter of the same name instead of a default literal.
        val ctorParamNames = model.constructorParams.map { it.name }.toSet()
        // The default ", " separator of joinToString keeps the super-call arguments in the same
        // order as the declared parameters.
        val implSuperArgs = model.constructorParams.joinToString { it.name }
        val builder = StringBuilder()
        // Example: for simpleName Foo with one parameter "x: kotlin.Int", this emits "class
        // <implName>(x: kotlin.Int) : Foo(x), ArkExtendableProxy {", where the impl name comes
        // from BridgeNames.
        builder.append("class $implName($ctorParams) : $typeName($implSuperArgs), ArkExtendableProxy {").append('\n')
        // The ArkExtendableProxy state fields are emitted before any member that reads ref.
        builder.append(generateImplRefField()).append('\n')
        model.secondaryConstructors.forEach { builder.append(generateImplSecondaryConstructor(it)).append('\n') }
        // Abstract properties and methods read and write through ref, so in the generated class
        // they only work once ref has been assigned.
        model.abstractProperties.forEach { builder.append(generateImplRefPropertyOverride(implName, it)).append('\n') }
        // Storage properties become val and mutable ones become var; both take their starting
        // value from a constructor parameter or a default, never from ref.
        model.wrappedObjStorageProperties.forEach { builder.append(generateImplOpenPropertyOverride(it, ctorParamNames, false)).append('\n') }
        model.wrappedObjMutableProperties.forEach { builder.append(generateImplOpenPropertyOverride(it, ctorParamNames, true)).append('\n') }
        model.abstractMethods.forEach { builder.append(generateImplRefMethodOverride(implName, it)).append('\n') }
        // Open and final wrappedObj methods both get a body that only calls super, so the inherited
        // behavior is kept.
        model.wrappedObjMethods.forEach { builder.append(generateConcreteMethodSuperOverride(it)).append('\n') }
        model.finalWrappedObjMethods.forEach { builder.append(generateConcreteMethodSuperOverride(it)).append('\n') }
        builder.append("}")
        return builder.toString()
    }

    private fun generateInterfaceProxyBody(model: BridgeAbstractClassModel): String {
        // The supertype text comes from interfaceSuperType, while simpleName is used only to name
        // the proxy class.
        val typeName = model.interfaceSuperType
        val proxyName = BridgeNames.proxyClassName(model.simpleName)
        val builder = StringBuilder()
        // Here ref is a constructor property, so unlike in the impl class it is set at
        // construction; the secondary constructor wraps a raw napi_env/napi_value pair into an
        // ArkObject.
        builder.append("class $proxyName(override var ref: ArkObject) : $typeName, ArkProxy {").append('\n')
        builder.append("    constructor(env: napi_env, value: napi_value)").append('\n')
        builder.append("        : this(ArkObject(env, value))").append('\n')
        builder.append('\n')
        model.abstractProperties.forEach { builder.append(generatePropertyOverride(it, "ref", true)).append('\n') }
        // Abstract methods and both kinds of wrappedObj methods are all forwarded to ref by export
        // name with strict = true, so a non-nullable, non-Unit return gets "!!" after the call.
        model.abstractMethods.forEach { builder.append(generateMethodOverride(it, "ref", true)).append('\n') }
        model.wrappedObjMethods.forEach { builder.append(generateMethodOverride(it, "ref", true)).append('\n') }
        model.finalWrappedObjMethods.forEach { builder.append(generateMethodOverride(it, "ref", true)).append('\n') }
        builder.append("}")
        return builder.toString()
    }

    /**
     * ref is lateinit in the generated subclass, so any ref-backed member called before ref is
     * assigned throws UninitializedPropertyAccessException; weakEnv and weakObj start as null and
     * invokeFromJS starts as false.
     */
    private fun generateImplRefField(): String {
        val builder = StringBuilder()
        builder.append("    override lateinit var ref: ArkObject").append('\n')
        builder.append("    override var weakEnv: napi_env? = null").append('\n')
        builder.append("    override var weakObj: napi_value? = null").append('\n')
        builder.append("    override var invokeFromJS: Boolean = false").append('\n')
        builder.append('\n')
        return builder.toString()
    }

    /**
     * Returns one line with no trailing newline, which the caller appends. Parameters lose a
     * trailing '?' as in the primary constructor, and delegateArgs are inserted as ready-made
     * expressions: delegateTarget "this" with args ["a", "0"] gives ": this(a, 0)".
     */
    private fun generateImplSecondaryConstructor(info: BridgeSecondaryConstructorInfo): String {
        val paramsDecl = info.parameters.joinToString(", ") { "${it.name}: ${it.kotlinType.removeSuffix("?")}" }
        val argsExpr = info.delegateArgs.joinToString(", ")
        return "    constructor($paramsDecl) : ${info.delegateTarget}($argsExpr)"
    }

    /**
     * Same as the three-argument form with isVar fixed to false, so it always produces a val
     * override.
     */
    private fun generateImplOpenValOverride(prop: BridgePropertyInfo, ctorParamNames: Set<String>): String =
        generateImplOpenPropertyOverride(prop, ctorParamNames, false)

    private fun generateImplOpenPropertyOverride(prop: BridgePropertyInfo, ctorParamNames: Set<String>, isVar: Boolean): String {
        val kotlinType = prop.kotlinType.removeSuffix("?")
        // Example: a property "count: kotlin.Int?" with no constructor parameter named count
        // becomes "override val count: kotlin.Int = 0"; a type with no default literal keeps the
        // inherited value, "= super.count".
        val initializer = if (ctorParamNames.contains(prop.kotlinName)) prop.kotlinName
            else defaultLiteralForKotlinType(kotlinType, "super.${prop.kotlinName}")
        val kind = if (isVar) "var" else "val"
        val builder = StringBuilder()
        builder.append("    override $kind ${prop.kotlinName}: $kotlinType = $initializer").append('\n')
        builder.append('\n')
        return builder.toString()
    }

    private fun generateImplAbstractPropertyStub(
        implName: String,
        prop: BridgePropertyInfo,
        ctorParamNames: Set<String> = emptySet()
    ): String {
        val kotlinType = prop.kotlinType.removeSuffix("?")
        // A property counts as writable when either its Kotlin declaration is mutable or its
        // exported side is marked mutable.
        val writableOnArk = prop.isMutable || prop.exportMutable
        if (writableOnArk) {
            // With the default empty ctorParamNames, the initializer is always the type's default
            // literal, and it falls back to "0" for types that defaultLiteralForKotlinType does
            // not list.
            val initializer = if (ctorParamNames.contains(prop.kotlinName)) prop.kotlinName else defaultLiteralForKotlinType(kotlinType)
            val builder = StringBuilder()
            builder.append("    override var ${prop.kotlinName}: $kotlinType = $initializer").append('\n')
            builder.append('\n')
            return builder.toString()
        }
        // A read-only stub has no backing value, so its getter throws IllegalStateException with a
        // message naming the impl class and the property.
        val msg = "$implName.${prop.kotlinName} is not implemented; bind ArkTS subclass manually"
        val builder = StringBuilder()
        builder.append("    override val ${prop.kotlinName}: $kotlinType").append('\n')
        builder.append("        get() = throw IllegalStateException(\"$msg\")").append('\n')
        builder.append('\n')
        return builder.toString()
    }

    private fun generateImplRefPropertyOverride(implName: String, prop: BridgePropertyInfo): String {
        val kotlinType = prop.kotlinType.removeSuffix("?")
        // The getter receives the original kotlinType with its '?' intact, so the "!!" suffix
        // follows the declared nullability, while the property itself is declared with the
        // stripped type.
        val getterExpr = BridgeCodeGen.propertyGetterExpr("ref", prop.exportName, prop.kotlinType, prop.runtimeKotlinType, true)
        val writableOnArk = prop.isMutable || prop.exportMutable
        val kind = if (writableOnArk) "var" else "val"
        val builder = StringBuilder()
        builder.append("    override $kind ${prop.kotlinName}: $kotlinType").append('\n')
        builder.append("        get() = $getterExpr").append('\n')
        if (writableOnArk) {
            builder.append("        set(value) {").append('\n')
            // The setter is a single statement that pushes the new value to the same export name
            // on ref.
            builder.append("            ").append(BridgeCodeGen.propertySetterExpr("ref", prop.exportName, prop.kotlinType, prop.runtimeKotlinType, "value")).append('\n')
            builder.append("        }").append('\n')
        }
        builder.append('\n')
        return builder.toString()
    }

    private fun generateImplAbstractMethodStub(implName: String, method: BridgeMethodInfo): String {
        val paramsDecl = method.parameters.joinToString(", ") { "${it.name}: ${it.kotlinType}" }
        val returnType = method.returnKotlinType
        val msg = "$implName.${method.kotlinName} is not implemented; bind ArkTS subclass manually"
        val builder = StringBuilder()
        builder.append("    override fun ${method.typeParametersDeclaration}${method.kotlinName}($paramsDecl): $returnType {").append('\n')
        builder.append("        throw IllegalStateException(\"$msg\")").append('\n')
        builder.append("    }").append('\n')
        builder.append('\n')
        return builder.toString()
    }

    private fun generateImplRefMethodOverride(implName: String, method: BridgeMethodInfo): String {
        val paramsDecl = method.parameters.joinToString(", ") { "${it.name}: ${it.kotlinType}" }
        val returnType = method.returnKotlinType
        // "!!" is added only for a non-nullable, non-Unit return: kotlin.Int gets it, while
        // kotlin.Int? and kotlin.Unit do not.
        val failSuffix = if (!returnType.endsWith("?") && returnType != "kotlin.Unit") "!!" else ""
        val builder = StringBuilder()
        // The annotation is emitted before the override line so that it applies to the whole
        // function whenever the return needs an unchecked cast.
        if (needsGenericReturnSuppress(method)) {
            builder.append("    @Suppress(\"UNCHECKED_CAST\")").append('\n')
        }
        builder.append("    override fun ${method.typeParametersDeclaration}${method.kotlinName}($paramsDecl): $returnType {").append('\n')
        // Unit methods ignore the result of callMethod and return Unit explicitly; the arguments
        // are packed into an Ark value array built against ref.env.
        if (returnType == "kotlin.Unit") {
            builder.append("        ref.callMethod(\"${method.exportName}\", ${BridgeTypeCodegen.arkValueArrayExpr("ref.env", method.parameters)})").append('\n')
            builder.append("        return Unit").append('\n')
        } else {
            builder.append(generateCallMethodWithReturn("ref", method, failSuffix))
        }
        builder.append("    }").append('\n')
        builder.append('\n')
        return builder.toString()
    }

    /**
     * Forwards to the member of the same name on backingExpr, passing the parameters in order;
     * with no parameters, paramNames is empty and the call is written with "()".
     */
    private fun generateWrappedObjMethodOverride(method: BridgeMethodInfo, backingExpr: String): String {
        val paramsDecl = method.parameters.joinToString(", ") { "${it.name}: ${it.kotlinType}" }
        val paramNames = method.parameters.joinToString { it.name }
        val returnType = method.returnKotlinType
        val call = if (paramNames.isEmpty()) {
            "$backingExpr.${method.kotlinName}()"
        } else {
            "$backingExpr.${method.kotlinName}($paramNames)"
        }
        val builder = StringBuilder()
        builder.append("    override fun ${method.typeParametersDeclaration}${method.kotlinName}($paramsDecl): $returnType {").append('\n')
        if (returnType == "kotlin.Unit") {
            builder.append("        $call").append('\n')
            builder.append("        return Unit").append('\n')
        } else {
            builder.append("        return $call").append('\n')
        }
        builder.append("    }").append('\n')
        builder.append('\n')
        return builder.toString()
    }

    /**
     * Parameter and return types keep their declared text here, including any '?', unlike the
     * constructor parameters above.
     */
    private fun generateConcreteMethodSuperOverride(method: BridgeMethodInfo): String {
        val paramsDecl = method.parameters.joinToString(", ") { "${it.name}: ${it.kotlinType}" }
        val paramNames = method.parameters.joinToString { it.name }
        val returnType = method.returnKotlinType
        val superCall = if (paramNames.isEmpty()) {
            "super.${method.kotlinName}()"
        } else {
            "super.${method.kotlinName}($paramNames)"
        }
        val builder = StringBuilder()
        builder.append("    override fun ${method.typeParametersDeclaration}${method.kotlinName}($paramsDecl): $returnType {").append('\n')
        if (returnType == "kotlin.Unit") {
            builder.append("        $superCall").append('\n')
            builder.append("        return Unit").append('\n')
        } else {
            builder.append("        return $superCall").append('\n')
        }
        builder.append("    }").append('\n')
        builder.append('\n')
        return builder.toString()
    }

    private fun generateWrappedObjPropertyOverride(prop: BridgePropertyInfo, backingExpr: String, getterOnly: Boolean): String {
        val kotlinType = prop.kotlinType.removeSuffix("?")
        // getterOnly forces a val even for a mutable property; otherwise the setter writes
        // straight through to the backing member.
        val isOpenVar = prop.isMutable && !getterOnly
        val kind = if (isOpenVar) "var" else "val"
        val builder = StringBuilder()
        builder.append("    override $kind ${prop.kotlinName}: $kotlinType").append('\n')
        builder.append("        get() = $backingExpr.${prop.kotlinName}").append('\n')
        if (isOpenVar) {
            builder.append("        set(value) {").append('\n')
            builder.append("            $backingExpr.${prop.kotlinName} = value").append('\n')
            builder.append("        }").append('\n')
        }
        builder.append('\n')
        return builder.toString()
    }

    /**
     * Serves the interface proxy and has the same shape as the impl-class ref override, except
     * that the caller chooses the receiver expression.
     */
    private fun generatePropertyOverride(prop: BridgePropertyInfo, refExpr: String, strict: Boolean = false): String {
        val kotlinType = prop.kotlinType.removeSuffix("?")
        val getterExpr = propertyGetterExpr(refExpr, prop.exportName, prop.kotlinType, prop.runtimeKotlinType, strict)
        val writableOnArk = prop.isMutable || prop.exportMutable
        val kind = if (writableOnArk) "var" else "val"
        val builder = StringBuilder()
        builder.append("    override $kind ${prop.kotlinName}: $kotlinType").append('\n')
        builder.append("        get() = $getterExpr").append('\n')
        if (writableOnArk) {
            builder.append("        set(value) {").append('\n')
            builder.append("            ").append(propertySetterExpr(refExpr, prop.exportName, prop.kotlinType, prop.runtimeKotlinType, "value")).append('\n')
            builder.append("        }").append('\n')
        }
        builder.append('\n')
        return builder.toString()
    }

    private fun propertyGetterExpr(refExpr: String, exportName: String, kotlinType: String, runtimeKotlinType: String, strict: Boolean): String {
        val nonNull = kotlinType.removeSuffix("?")
        // "!!" is appended only when the declared type has no trailing '?', because the typed
        // getters are called as if they may return null.
        val suffix = if (!kotlinType.endsWith("?")) "!!" else ""
        // Example: refExpr "ref" with exportName "size" and type "kotlin.Int" gives
        // ref.getInt("size")!!, and exportName "name" with "kotlin.String?" gives
        // ref.getString("name"). Any other type, kotlin.ULong included, goes through
        // getPropertyWithEnv with a lambda built by BridgeTypeCodegen.napiToKtExpr.
        return when (nonNull) {
            "kotlin.Int" -> "$refExpr.getInt(\"$exportName\")$suffix"
            "kotlin.Long" -> "$refExpr.getLong(\"$exportName\")$suffix"
            "kotlin.UInt" -> "$refExpr.getUInt(\"$exportName\")$suffix"
            "kotlin.Float" -> "$refExpr.getFloat(\"$exportName\")$suffix"
            "kotlin.Double" -> "$refExpr.getDouble(\"$exportName\")$suffix"
            "kotlin.String" -> "$refExpr.getString(\"$exportName\")$suffix"
            "kotlin.Boolean" -> "$refExpr.getBoolean(\"$exportName\")$suffix"
            else -> "$refExpr.getPropertyWithEnv(\"$exportName\") { env, value -> ${BridgeTypeCodegen.napiToKtExpr("value", "env", kotlinType, runtimeKotlinType)} }$suffix"
        }
    }

    private fun propertySetterExpr(refExpr: String, exportName: String, kotlinType: String, runtimeKotlinType: String, valueVar: String): String {
        val nonNull = kotlinType.removeSuffix("?")
        // The generic path passes this type to typeOf, so it is stripped of '?' first:
        // "kotlin.collections.List<kotlin.Int>?" becomes "kotlin.collections.List<kotlin.Int>".
        val runtimeNonNull = runtimeKotlinType.removeSuffix("?")
        // The seven listed primitive types use typed setters; every other type converts the value
        // through convertKTValueToJSValue inside setPropertyWithEnv.
        return when (nonNull) {
            "kotlin.Int" -> "$refExpr.setInt(\"$exportName\", $valueVar)"
            "kotlin.Long" -> "$refExpr.setLong(\"$exportName\", $valueVar)"
            "kotlin.UInt" -> "$refExpr.setUInt(\"$exportName\", $valueVar)"
            "kotlin.Float" -> "$refExpr.setFloat(\"$exportName\", $valueVar)"
            "kotlin.Double" -> "$refExpr.setDouble(\"$exportName\", $valueVar)"
            "kotlin.String" -> "$refExpr.setString(\"$exportName\", $valueVar)"
            "kotlin.Boolean" -> "$refExpr.setBoolean(\"$exportName\", $valueVar)"
            else -> "$refExpr.setPropertyWithEnv(\"$exportName\", $valueVar) { env, value -> convertKTValueToJSValue(env, value, typeOf<$runtimeNonNull>())!! }"
        }
    }

    private fun generateMethodOverride(method: BridgeMethodInfo, refExpr: String, strict: Boolean = false): String {
        val paramsDecl = method.parameters.joinToString(", ") { "${it.name}: ${it.kotlinType}" }
        val returnType = method.returnKotlinType
        // Unlike the impl-class forwarder, "!!" here also depends on strict; every caller in this
        // object passes true.
        val failSuffix = if (strict && !returnType.endsWith("?") && returnType != "kotlin.Unit") "!!" else ""
        val builder = StringBuilder()
        if (needsGenericReturnSuppress(method)) {
            builder.append("    @Suppress(\"UNCHECKED_CAST\")").append('\n')
        }
        builder.append("    override fun ${method.typeParametersDeclaration}${method.kotlinName}($paramsDecl): $returnType {").append('\n')
        if (returnType == "kotlin.Unit") {
            builder.append("        $refExpr.callMethod(\"${method.exportName}\", ${BridgeTypeCodegen.arkValueArrayExpr("$refExpr.env", method.parameters)})").append('\n')
            builder.append("        return Unit").append('\n')
        } else {
            builder.append(generateCallMethodWithReturn(refExpr, method, failSuffix))
        }
        builder.append("    }").append('\n')
        builder.append('\n')
        return builder.toString()
    }

    private fun generateCallMethodWithReturn(refExpr: String, method: BridgeMethodInfo, failSuffix: String): String {
        // The type argument of callMethod is the runtime return type without '?', and the lambda
        // from napiToKtExpr converts the raw result into that type.
        val reifiedReturn = method.returnRuntimeKotlinType.removeSuffix("?")
        val convExpr = BridgeTypeCodegen.napiToKtExpr("result", "env", reifiedReturn, method.returnRuntimeKotlinType)
        val castSuffix = callMethodReturnCastSuffix(method.returnKotlinType, reifiedReturn)
        val builder = StringBuilder()
        builder.append("        return $refExpr.callMethod<$reifiedReturn>(\"${method.exportName}\", ${BridgeTypeCodegen.arkValueArrayExpr("$refExpr.env", method.parameters)}) { env, result ->").append('\n')
        builder.append("            $convExpr").append('\n')
        // Both suffixes follow the closing brace in this order, e.g. "}!! as
        // kotlin.collections.List<T>" when both apply.
        builder.append("        }$failSuffix$castSuffix").append('\n')
        return builder.toString()
    }

    private fun callMethodReturnCastSuffix(returnKotlinType: String, reifiedReturn: String): String {
        // No cast is added when the declared return type, minus '?', already equals the reified
        // type; otherwise a cast to the declared type is added only if
        // BridgeTypeCodegen.needsUncheckedGenericCast reports that one is needed.
        if (returnKotlinType.removeSuffix("?") == reifiedReturn) return ""
        return if (BridgeTypeCodegen.needsUncheckedGenericCast(returnKotlinType)) " as $returnKotlinType" else ""
    }

    /**
     * The suppression needs both method type parameters and a return type that needs the unchecked
     * cast, so a method with a blank typeParametersDeclaration never gets the annotation.
     */
    private fun needsGenericReturnSuppress(method: BridgeMethodInfo): Boolean =
        method.typeParametersDeclaration.isNotBlank() &&
            BridgeTypeCodegen.needsUncheckedGenericCast(method.returnKotlinType)

    /**
     * Matches the exact type string, so callers pass it with '?' already removed; "kotlin.Int?"
     * would fall through to the fallback.
     */
    private fun defaultLiteralForKotlinType(kotlinType: String, fallback: String = "0"): String {
        // Float, Double and the unsigned types need their own literals because an integer literal
        // does not convert to them; Long also gets an explicit "0L".
        return when (kotlinType) {
            "kotlin.Int" -> "0"
            "kotlin.Long" -> "0L"
            "kotlin.UInt" -> "0u"
            "kotlin.ULong" -> "0uL"
            "kotlin.Float" -> "0f"
            "kotlin.Double" -> "0.0"
            "kotlin.String" -> "\"\""
            "kotlin.Boolean" -> "false"
            else -> fallback
        }
    }
}
