/*
 * Generates the KotlinPoet code that lets a Kotlin interface cross the N-API boundary in both
 * directions. A forward proxy class implements the interface over an ArkObject and runs each
 * property access or method call through tsfnRegister.callSyncSafe, or through callMethodSuspend
 * for suspend methods. A reverse proxy builder wraps a Kotlin implementation in a new JS object
 * whose properties and functions point at generated C wrappers. The fromNapi and toArkInterface
 * functions choose between these paths, and each builder adds to one shared napiImports set that
 * the content ends up holding.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeName
import com.squareup.kotlinpoet.TypeSpec

/**
 * Name of the env variable in the generated code. buildForwardCallArgs and buildForwardCallLambda
 * write the literal "__napi_env", so the suspend args and transform lambdas only compile while
 * this constant keeps that same text.
 */
private const val FORWARD_ENV = "__napi_env"

/**
 * Builds every generated piece for one interface and packs them into a GeneratedContent. The
 * function list runs fromNapi, toArkInterface, reverse builder, property wrappers, then method
 * wrappers.
 */
internal fun buildInterfaceProxyContent(
    interfaceName: String,
    interfacePkg: String,
    methods: List<InterfaceMethodInfo>,
    properties: List<PropertyExportInfo> = emptyList(),
    context: CodegenContext = CodegenContext.isolated(),
): GeneratedContent {
    // Seeded with names the generated code always uses. The builders below add the further helpers
    // their emitted code calls, and the set goes into GeneratedContent only after all of them have
    // run.
    val napiImports = mutableSetOf("call", "getCbInfoThis", "unwrapInstance")
    val proxyType = buildInterfaceForwardProxyType(interfaceName, interfacePkg, methods, properties, napiImports, context)
    val fromNapiFunc = buildInterfaceFromNapiFunction(interfaceName, interfacePkg, napiImports, context)
    val toNapiFunc = buildInterfaceToNapiFunction(interfaceName, interfacePkg)
    // Gets the type registry and both logging flags one by one rather than the whole context.
    val reverseProxy = buildInterfaceReverseProxyArtifacts(interfaceName, interfacePkg, methods, properties, napiImports, context.typeRegistry, context.debugLogging, context.traceLogging)
    val cinteropImports = mutableSetOf(
        "org.lorvenor.kotlin.akinterop.types" to "ArkObject",
        "org.lorvenor.kotlin.akinterop.types" to "tsfnRegister",
        "org.lorvenor.kotlin.akinterop" to "defineFunctionToExport",
        "org.lorvenor.kotlin.akinterop" to "wrapFFICall",
    )
    // These imports back the _debugRef and _debugCleaner properties, the trackCreate call in
    // fromNapi and the FFIDebugLogger wrappers that are emitted only when debug logging is on.
    if (context.debugLogging) {
        cinteropImports.add("org.lorvenor.kotlin.akinterop.debug" to "FFIRefTracker")
        cinteropImports.add("org.lorvenor.kotlin.akinterop.debug" to "FFIDebugLogger")
        cinteropImports.add("kotlin.native.ref" to "createCleaner")
    }
    // FFIPerfTracer is referenced only by the non-suspend forward methods that are wrapped for
    // tracing.
    if (context.traceLogging) {
        cinteropImports.add("org.lorvenor.kotlin.akinterop.debug" to "FFIPerfTracer")
    }
    return GeneratedContent(
        listOf(fromNapiFunc, toNapiFunc) + reverseProxy.builderFunc +
                reverseProxy.propertyFuncs + reverseProxy.methodFuncs,
        listOf(proxyType),
        emptyList(),
        napiImports,
        setOf("staticCFunction", "asStableRef", "get"),
        cinteropImports,
        true,
    )
}

/**
 * Same content as buildInterfaceProxyContent, emitted as one file named after the proxy class.
 */
internal fun buildInterfaceProxyFileSpec(
    interfaceName: String,
    interfacePkg: String,
    methods: List<InterfaceMethodInfo>,
    properties: List<PropertyExportInfo> = emptyList(),
    context: CodegenContext = CodegenContext.isolated(),
): FileSpec {
    val content = buildInterfaceProxyContent(
        interfaceName, interfacePkg, methods, properties,
        context
    )
    return buildAggregatedFileSpec(GeneratedNames.proxyClass(interfaceName), content)
}

/**
 * Emits a class named by GeneratedNames.proxyClass that implements the interface over a JS object.
 * It keeps the ArkObject as an internal jsObject property, which toArkInterface reads to hand back
 * the original JS value.
 */
internal fun buildInterfaceForwardProxyType(
    interfaceName: String,
    interfacePkg: String,
    methods: List<InterfaceMethodInfo>,
    properties: List<PropertyExportInfo>,
    napiImports: MutableSet<String>,
    context: CodegenContext
): TypeSpec {
    val interfaceType = ClassName(interfacePkg, interfaceName)
    val proxyName = GeneratedNames.proxyClass(interfaceName)
    val arkObject = ClassName("org.lorvenor.kotlin.akinterop.types", "ArkObject")
    val classBuilder = TypeSpec.classBuilder(proxyName)
        .addSuperinterface(interfaceType)
        .primaryConstructor(
            FunSpec.constructorBuilder()
                .addParameter("jsObject", arkObject)
                .build()
        )
        .addProperty(
            PropertySpec.builder("jsObject", arkObject, KModifier.INTERNAL)
                .initializer("jsObject")
                .build()
        )
    // Kotlin runs property initializers in declaration order, so _debugRef exists before
    // _debugCleaner's initializer reads it. The cleaner gets _debugRef as its argument, and
    // trackDestroy runs on that argument rather than on the proxy.
    if (context.debugLogging) {
        classBuilder.addProperty(
            PropertySpec.builder("_debugRef", ClassName("org.lorvenor.kotlin.akinterop.debug", "FFIRefTracker", "DebugRef"))
                .addModifiers(KModifier.INTERNAL)
                .initializer("FFIRefTracker.DebugRef()")
                .build()
        )
        classBuilder.addProperty(
            PropertySpec.builder("_debugCleaner", ClassName("kotlin.native.ref", "Cleaner"))
                .addModifiers(KModifier.PRIVATE)
                .initializer("createCleaner(_debugRef) { FFIRefTracker.trackDestroy(it) }")
                .build()
        )
    }
    // Property overrides are added before method overrides. Both draw on napiImports and the type
    // registry in the same way.
    properties.forEach { prop -> classBuilder.addProperty(buildForwardProxyProperty(prop, napiImports, context.typeRegistry)) }
    methods.forEach { method ->
        classBuilder.addFunction(
            buildForwardProxyMethod(method, napiImports, context.typeRegistry, proxyName, context.debugLogging, context.traceLogging)
        )
    }
    return classBuilder.build()
}

/**
 * Emits an extension on the N-API value type that returns the interface. If unwrapInstance finds a
 * wrapped Kotlin instance, that same instance comes back. Any other value gets a new forward proxy
 * on each call.
 */
internal fun buildInterfaceFromNapiFunction(
    interfaceName: String,
    interfacePkg: String,
    napiImports: MutableSet<String>,
    context: CodegenContext
): FunSpec {
    val interfaceType = ClassName(interfacePkg, interfaceName)
    val napiValueReceiver = ClassCodegenHelper.NAPI_VALUE
    val napiEnv = ClassCodegenHelper.NAPI_ENV
    val proxyName = GeneratedNames.proxyClass(interfaceName)
    val body = CodeBlock.builder()
    // A value that already wraps a Kotlin instance is returned directly; otherwise a forward proxy is created.
    body.addStatement("unwrapInstance<%T>(env, this)?.let { return it }", interfaceType)
    // In debug mode, each new proxy gets its class name set on its DebugRef and is counted through
    // FFIRefTracker.trackCreate before it is returned.
    if (context.debugLogging) {
        body.addStatement("val arkObj = ArkObject(env, this)")
        body.addStatement("val p = %L(arkObj)", proxyName)
        body.addStatement("p._debugRef.className = \"%L\"", proxyName)
        body.addStatement("FFIRefTracker.trackCreate(%S)", proxyName)
        body.addStatement("return p")
    } else {
        body.addStatement("return %L(ArkObject(env, this))", proxyName)
    }
    // This name is already in the seed set from buildInterfaceProxyContent. Being a set, it holds
    // one copy either way.
    napiImports.add("unwrapInstance")
    return FunSpec.builder(GeneratedNames.interfaceFromNapiFunction(interfaceName))
        .receiver(napiValueReceiver)
        .addParameter("env", napiEnv)
        .returns(interfaceType)
        .addCode(body.build())
        .build()
}

/**
 * Builds an override property whose getter, and setter unless read-only, run the access expression
 * inside tsfnRegister.callSyncSafe on jsObject.tid. For a non-null Int property "count" the getter
 * becomes: return tsfnRegister.callSyncSafe<kotlin.Int>(jsObject.tid) { jsObject.getInt("count")!!
 * }!!
 */
private fun buildForwardProxyProperty(
    prop: PropertyExportInfo,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
): PropertySpec {
    val propType = resolveInterfaceTypeName(prop.type)
    val getterExpr = forwardProxyPropertyGetterExpr(prop.jsName, prop.type, napiImports, typeRegistry)
    // Nullable properties return the call result as is. Non-null ones pass the non-null type as
    // the type argument and add a trailing !! to the call result.
    val getterCode: CodeBlock = if (prop.type.nullable) {
        CodeBlock.of("return tsfnRegister.callSyncSafe<%T>(jsObject.tid) { %L }", propType, getterExpr)
    } else {
        CodeBlock.of(
            "return tsfnRegister.callSyncSafe<%T>(jsObject.tid) { %L }!!",
            propType.copy(nullable = false),
            getterExpr
        )
    }
    val builder = PropertySpec.builder(prop.kotlinName, propType)
        .addModifiers(KModifier.OVERRIDE)
        .getter(FunSpec.getterBuilder().addCode(getterCode).build())
    if (!prop.isReadOnly) {
        val setterExpr = forwardProxyPropertySetterExpr(prop.jsName, prop.type, napiImports, typeRegistry)
        builder.mutable(true)
        // The setter's lambda ends in Unit so its value matches the callSyncSafe<Unit> type
        // argument.
        builder.setter(
            FunSpec.setterBuilder()
                .addParameter("value", propType)
                .addCode(
                    "tsfnRegister.callSyncSafe<Unit>(jsObject.tid) { %L; Unit }",
                    setterExpr
                )
                .build()
        )
    }
    return builder.build()
}

/**
 * Maps seven Kotlin types to typed ArkObject getters. Every other type goes through
 * getPropertyWithEnv with a NapiConversionExpressions.fromNapi conversion of the raw value.
 */
private fun forwardProxyPropertyGetterExpr(
    jsName: String,
    type: ExportType,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
): String {
    val fqn = type.fqn
    // The match strips a trailing "?", so "kotlin.Int?" still picks getInt. Nullability is decided
    // separately from type.nullable.
    val nonNullExpr = when (fqn.removeSuffix("?")) {
        "kotlin.Int" -> "jsObject.getInt(\"$jsName\")"
        "kotlin.Long" -> "jsObject.getLong(\"$jsName\")"
        "kotlin.UInt" -> "jsObject.getUInt(\"$jsName\")"
        "kotlin.Float" -> "jsObject.getFloat(\"$jsName\")"
        "kotlin.Double" -> "jsObject.getDouble(\"$jsName\")"
        "kotlin.String" -> "jsObject.getString(\"$jsName\")"
        "kotlin.Boolean" -> "jsObject.getBoolean(\"$jsName\")"
        else -> "jsObject.getPropertyWithEnv(\"$jsName\") { env, value -> " +
            NapiConversionExpressions.fromNapi(type, "env", "value", napiImports, typeRegistry) + " }"
    }
    // The typed getters are treated as returning a nullable value, so a non-null property asserts
    // with !!.
    return if (type.nullable) nonNullExpr else "$nonNullExpr!!"
}

/**
 * Setter counterpart of the getter mapping. For types that need conversion, the toNapi expression
 * reads the lambda's own value parameter, which shadows the setter's value inside that lambda.
 */
private fun forwardProxyPropertySetterExpr(
    jsName: String,
    type: ExportType,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
): String {
    return when (type.fqn.removeSuffix("?")) {
        "kotlin.Int" -> "jsObject.setInt(\"$jsName\", value)"
        "kotlin.Long" -> "jsObject.setLong(\"$jsName\", value)"
        "kotlin.UInt" -> "jsObject.setUInt(\"$jsName\", value)"
        "kotlin.Float" -> "jsObject.setFloat(\"$jsName\", value)"
        "kotlin.Double" -> "jsObject.setDouble(\"$jsName\", value)"
        "kotlin.String" -> "jsObject.setString(\"$jsName\", value)"
        "kotlin.Boolean" -> "jsObject.setBoolean(\"$jsName\", value)"
        else -> "jsObject.setPropertyWithEnv(\"$jsName\", value) { env, value -> " +
            NapiConversionExpressions.toNapi(type, "env", "value", napiImports, typeRegistry) + " }"
    }
}

/**
 * Builds an override that forwards one interface method to the JS method named jsName, keeping the
 * Kotlin parameter names and types. Suspend methods go through callMethodSuspend. Others go
 * through callSyncSafe, optionally wrapped in FFIDebugLogger and FFIPerfTracer.
 */
private fun buildForwardProxyMethod(
    method: InterfaceMethodInfo,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
    proxyClassName: String,
    debugLogging: Boolean = false,
    traceLogging: Boolean = false,
): FunSpec {
    val builder = FunSpec.builder(method.name).addModifiers(KModifier.OVERRIDE)
    if (method.isSuspend) {
        builder.addModifiers(KModifier.SUSPEND)
    }
    method.parameters.forEach { param ->
        builder.addParameter(param.name, resolveInterfaceTypeName(param.type))
    }
    val returnKType = resolveInterfaceTypeName(method.returnType)
    // A Unit method declares no return type, so the body emits no return keyword for it.
    if (method.returnType.fqn != "kotlin.Unit") {
        builder.returns(returnKType)
    }

    val bodyBuilder = CodeBlock.builder()
    val isUnit = method.returnType.fqn == "kotlin.Unit"
    if (method.isSuspend) {
        // The argument expressions refer to "__napi_env", which is the parameter name the args
        // lambda declares through FORWARD_ENV.
        val argsExpr = buildForwardCallArgs(method, napiImports, typeRegistry)
        val callBuilder = StringBuilder().apply {
            appendLine("jsObject.callMethodSuspend(")
            appendLine("    name = \"${method.jsName}\",")
            // A method with no parameters omits the args argument entirely instead of passing an
            // empty array.
            if (argsExpr.isNotEmpty()) {
                appendLine("    args = { $FORWARD_ENV -> arrayOf(${argsExpr.joinToString(", ")}) },")
            }
            if (isUnit) {
                appendLine("    transform = { _, _ -> Unit }")
            } else {
                val fromNapiExpr = NapiConversionExpressions.fromNapi(method.returnType, FORWARD_ENV, "value", napiImports, typeRegistry)
                appendLine("    transform = { $FORWARD_ENV, value -> $fromNapiExpr }")
            }
            append(")")
        }
        val cleanCallExpr = callBuilder.toString()
        val callExpr = if (debugLogging) {
            val paramsMapStr = buildForwardProxyParamMap(method)
            // Each line of the call after the first gains four spaces, so it sits indented inside
            // the withDebugLogSuspend block.
            val indentedCallExpr = cleanCallExpr.replace("\n", "\n    ")
            if (isUnit) {
                buildString {
                    append("""FFIDebugLogger.withDebugLogSuspend("$proxyClassName", "${method.name}", $paramsMapStr) {""")
                    append("\n    $indentedCallExpr\n}")
                }
            } else {
                // Only the simple name goes to the logger. "kotlin.collections.List" becomes
                // "List", and a fqn ending in "?" keeps the "?".
                val retTypeName = method.returnType.fqn.substringAfterLast('.')
                buildString {
                    append("""FFIDebugLogger.withDebugLogSuspend("$proxyClassName", "${method.name}", $paramsMapStr, "$retTypeName") {""")
                    append("\n    $indentedCallExpr\n}")
                }
            }
        } else {
            cleanCallExpr
        }
        // On the suspend path, return goes before the whole call. Trace wrapping is applied only
        // on the non-suspend path below.
        if (!isUnit) bodyBuilder.add("return ")
        bodyBuilder.add("%L\n", callExpr)
    } else {
        val lambdaCode = buildForwardCallLambda(method, napiImports, typeRegistry)
        val traceName = "$proxyClassName.${method.name}"
        val expr = if (debugLogging) {
            val paramsMapStr = buildForwardProxyParamMap(method)
            if (isUnit) {
                buildString {
                    append("""FFIDebugLogger.withDebugLog("$proxyClassName", "${method.name}", $paramsMapStr) {""")
                    append("\n    tsfnRegister.callSyncSafe<Unit>(jsObject.tid) {\n    $lambdaCode\n}")
                    append("\n}")
                }
            } else {
                // callSyncSafe gets the non-null return type as its type argument. A non-null
                // return then adds !! to the call result, and a nullable return passes the call
                // result through unchanged.
                val returnKType = resolveInterfaceTypeName(method.returnType.copy(nullable = false))
                val isNullableReturn = method.returnType.nullable
                val retTypeName = method.returnType.fqn.substringAfterLast('.')
                buildString {
                    append("""FFIDebugLogger.withDebugLog("$proxyClassName", "${method.name}", $paramsMapStr, "$retTypeName") {""")
                    append("\n    tsfnRegister.callSyncSafe<$returnKType>(jsObject.tid) {\n    $lambdaCode\n}")
                    if (!isNullableReturn) append("\n}!!") else append("\n}")
                }
            }
        } else {
            // For example, a method name(): String with jsName "name" and no flags becomes: return
            // tsfnRegister.callSyncSafe<kotlin.String>(jsObject.tid) { val __napi_env =
            // jsObject.env; val jsObj = jsObject.napiValue; val result = jsObj.call(__napi_env,
            // "name"); <fromNapi of result> }!!
            if (isUnit) "tsfnRegister.callSyncSafe<Unit>(jsObject.tid) {\n    $lambdaCode\n}"
            else {
                val returnKType = resolveInterfaceTypeName(method.returnType.copy(nullable = false))
                val isNullableReturn = method.returnType.nullable
                if (!isNullableReturn) "tsfnRegister.callSyncSafe<$returnKType>(jsObject.tid) {\n    $lambdaCode\n}!!"
                else "tsfnRegister.callSyncSafe<$returnKType>(jsObject.tid) {\n    $lambdaCode\n}"
            }
        }
        // return sits outside the trace call, so the traced block's value is what the method
        // returns.
        val finalExpr = if (traceLogging) {
            if (isUnit) "FFIPerfTracer.trace(\"$traceName\") { $expr }"
            else "return FFIPerfTracer.trace(\"$traceName\") { $expr }"
        } else {
            if (isUnit) expr else "return $expr"
        }
        bodyBuilder.add("%L\n", finalExpr)
    }

    return builder.addCode(bodyBuilder.build()).build()
}

/**
 * Builds the source of a map from "name(fqn)" to the debug string of each argument. For a
 * parameter label: kotlin.String the entry is "label(kotlin.String)" to
 * FFIDebugLogger.debugToString(label). With no parameters it is emptyMap().
 */
private fun buildForwardProxyParamMap(method: InterfaceMethodInfo): String {
    if (method.parameters.isEmpty()) return "emptyMap()"
    val entries = method.parameters.joinToString(", ") { p ->
        "\"${p.name}(${p.type.fqn})\" to FFIDebugLogger.debugToString(${p.name})"
    }
    return "mapOf($entries)"
}

/**
 * Builds the lambda body that callSyncSafe runs. It binds env and the JS value, calls the JS
 * method, and leaves the method's result, or Unit, as the last expression, which becomes the
 * lambda's value.
 */
private fun buildForwardCallLambda(
    method: InterfaceMethodInfo,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
): String {
    val isUnit = method.returnType.fqn == "kotlin.Unit"
    val statements = mutableListOf<String>()
    statements.add("val __napi_env = jsObject.env")
    statements.add("val jsObj = jsObject.napiValue")
    val callArgs = buildForwardCallArgs(method, napiImports, typeRegistry)
    // With no parameters the call passes only env and the method name, with no argument array.
    val argsExpr = if (callArgs.isEmpty()) "" else ", arrayOf(${callArgs.joinToString(", ")})"
    if (isUnit) {
        statements.add("jsObj.call(__napi_env, \"${method.jsName}\"$argsExpr)")
        statements.add("Unit")
    } else {
        statements.add("val result = jsObj.call(__napi_env, \"${method.jsName}\"$argsExpr)")
        statements.add(buildForwardReturnExpr(method, napiImports, typeRegistry))
    }
    return statements.joinToString("\n    ")
}

/**
 * One toNapi expression for each parameter, in declaration order, so the JS method receives
 * positional arguments in the Kotlin order.
 */
private fun buildForwardCallArgs(
    method: InterfaceMethodInfo,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
): List<String> =
    method.parameters.map {
        NapiConversionExpressions.toNapi(it.type, "__napi_env", it.name, napiImports, typeRegistry)
    }

/**
 * Converts the local named result, declared by buildForwardCallLambda, into the Kotlin return
 * type.
 */
private fun buildForwardReturnExpr(
    method: InterfaceMethodInfo,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
): String =
    NapiConversionExpressions.fromNapi(method.returnType, "__napi_env", "result", napiImports, typeRegistry)

/**
 * Builds the Kotlin-to-JS direction: C wrapper functions for each property and method, plus a
 * builder function that makes a JS object for a Kotlin implementation and attaches those wrappers
 * to it.
 */
internal fun buildInterfaceReverseProxyArtifacts(
    interfaceName: String,
    interfacePkg: String,
    methods: List<InterfaceMethodInfo>,
    properties: List<PropertyExportInfo>,
    napiImports: MutableSet<String>,
    typeRegistry: TypeConversionResolver,
    debugLogging: Boolean = false,
    traceLogging: Boolean = false,
): InterfaceReverseProxyArtifacts {
    val interfaceType = ClassName(interfacePkg, interfaceName)
    val stableRefType = ClassCodegenHelper.STABLE_REF

    val target = ClassCodegenHelper.PropertyTarget.Instance(interfaceName, interfaceType)
    // Each property yields a getter wrapper, and a setter wrapper only when it is not read-only.
    val propertyFuncs = properties.flatMap { prop ->
        buildList {
            add(ClassCodegenHelper.buildPropertyGetter(prop, target, napiImports, typeRegistry))
            if (!prop.isReadOnly) {
                add(ClassCodegenHelper.buildPropertySetter(prop, target, napiImports, typeRegistry))
            }
        }
    }
    // The wrapper name from GeneratedNames.reverseProxyMethod must be the same one the builder
    // body later passes to staticCFunction, or the builder would refer to a function that was
    // never emitted.
    val methodFuncs = methods.map { method ->
        val methodInfo = MethodExportInfo(
            method.jsName,
            GeneratedNames.reverseProxyMethod(interfaceName, method),
            method.parameters,
            method.returnType,
            method.name,
            method.isSuspend
        )
        ClassCodegenHelper.buildMethodWrapperFunc(interfaceName, methodInfo, interfaceType, napiImports, typeRegistry, debugLogging, traceLogging)
    }

    napiImports.add("createArkObject")
    napiImports.add("wrapObject")
    napiImports.add("stableRefFinalizer")
    // definePropertyOnObject is imported only when the builder will actually call it.
    if (properties.isNotEmpty()) {
        napiImports.add("definePropertyOnObject")
    }

    // The JS object keeps the Kotlin implementation alive through a StableRef released by its finalizer.
    val builderBody = CodeBlock.builder()
    // The object is created and wrapped with the StableRef before any property or function is
    // defined on it.
    builderBody.addStatement("val obj = createArkObject(env)")
    builderBody.addStatement("val stableRef = %T.create(impl)", stableRefType)
    builderBody.addStatement("wrapObject(env, obj, stableRef.asCPointer(), stableRefFinalizer)")
    // The builder refers to the wrappers through getterWrapperName and setterWrapperName on each
    // property. A setter is attached only when setterWrapperName is non-null, so that field has to
    // agree with the isReadOnly choice above.
    properties.forEach { prop ->
        if (prop.setterWrapperName != null) {
            builderBody.addStatement(
                "definePropertyOnObject(env, obj, %S, staticCFunction(::%L), staticCFunction(::%L))",
                prop.jsName, prop.getterWrapperName, prop.setterWrapperName
            )
        } else {
            builderBody.addStatement(
                "definePropertyOnObject(env, obj, %S, staticCFunction(::%L), null)",
                prop.jsName, prop.getterWrapperName
            )
        }
    }
    // Each method is exposed under its jsName and bound to the matching reverse proxy wrapper.
    methods.forEach { method ->
        builderBody.addStatement(
            "defineFunctionToExport(env, obj, %S, staticCFunction(::%L))",
            method.jsName, GeneratedNames.reverseProxyMethod(interfaceName, method)
        )
    }
    builderBody.addStatement("return obj")

    val builderFunc = FunSpec.builder(GeneratedNames.reverseProxyBuilder(interfaceName))
        .addParameter("env", ClassCodegenHelper.NAPI_ENV)
        .addParameter("impl", interfaceType)
        .returns(ClassCodegenHelper.NAPI_VALUE)
        .addCode(builderBody.build())
        .build()

    return InterfaceReverseProxyArtifacts(builderFunc, propertyFuncs, methodFuncs)
}

/**
 * Emits toArkInterface. A forward proxy gives back the JS value it already wraps. Any other
 * implementation is handed to the reverse proxy builder, which makes a new JS object and StableRef
 * on every call.
 */
internal fun buildInterfaceToNapiFunction(
    interfaceName: String,
    interfacePkg: String
): FunSpec {
    val interfaceType = ClassName(interfacePkg, interfaceName)
    val proxyName = GeneratedNames.proxyClass(interfaceName)
    val body = CodeBlock.builder()
        .beginControlFlow("if (this is %L)", proxyName)
        .addStatement("return this.jsObject.napiValue")
        .endControlFlow()
        .addStatement("return %L(env, this)", GeneratedNames.reverseProxyBuilder(interfaceName))
        .build()
    return FunSpec.builder("toArkInterface")
        .receiver(interfaceType)
        .addParameter("env", ClassCodegenHelper.NAPI_ENV)
        .returns(ClassCodegenHelper.NAPI_VALUE)
        .addCode(body)
        .build()
}

/**
 * Turns an ExportType into a KotlinPoet type by splitting the fqn at its last dot, resolving type
 * arguments recursively, then applying nullability. For example, "kotlin.collections.List" with
 * the argument "kotlin.String" becomes List<String>, and a name with no dot gets an empty package.
 */
internal fun resolveInterfaceTypeName(type: ExportType): TypeName {
    val fqn = type.fqn
    val lastDot = fqn.lastIndexOf('.')
    val packageName = if (lastDot < 0) "" else fqn.substring(0, lastDot)
    val simpleName = if (lastDot < 0) fqn else fqn.substring(lastDot + 1)
    val baseClass = ClassName(packageName, simpleName)
    val resolved = if (type.arguments.isNotEmpty()) {
        baseClass.parameterizedBy(type.arguments.map { resolveInterfaceTypeName(it) })
    } else baseClass
    return if (type.nullable) resolved.copy(nullable = true) else resolved
}
