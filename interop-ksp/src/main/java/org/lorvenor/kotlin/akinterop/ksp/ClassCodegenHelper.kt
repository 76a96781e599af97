package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FunSpec

/**
 * Shared helpers for generating NAPI callback functions (method wrappers, property
 * getters/setters) for both exported classes and companion objects/top-level functions.
 */
internal object ClassCodegenHelper {

    val NAPI_ENV = ClassName("platform.ArkTS.ArkTS_Napi_NativeModule", "napi_env")
    val NAPI_VALUE = ClassName("platform.ArkTS.ArkTS_Napi_NativeModule", "napi_value")
    val NAPI_CALLBACK_INFO = ClassName("platform.ArkTS.ArkTS_Napi_NativeModule", "napi_callback_info")
    val STABLE_REF = ClassName("kotlinx.cinterop", "StableRef")
    val OPT_IN = ClassName("kotlin", "OptIn")
    val EXPERIMENTAL_FOREIGN_API = ClassName("kotlinx.cinterop", "ExperimentalForeignApi")
    val EXPERIMENTAL_NATIVE_API = ClassName("kotlin.experimental", "ExperimentalNativeApi")

    /**
     * A new set is returned on each call, so one caller's additions never leak into another's.
     */
    fun baseNapiImports(): MutableSet<String> = mutableSetOf(
        "getCbInfoThis", "wrapObject", "unwrapInstance", "stableRefFinalizer",
    )

    /**
     * Emit the env + this + unwrap preamble that every instance method wrapper needs.
     * Leaves [theEnv] and [instance] in scope for the caller to use.
     */
    fun CodeBlock.Builder.addUnwrapPreamble(className: String, classType: ClassName) {
        addEnvPreamble()
        // A missing JS `this` makes the callback return null before any unwrap is tried, so only a
        // failed unwrap throws.
        addStatement("val thisArg = getCbInfoThis(env, info) ?: return null")
        beginControlFlow("val instance = unwrapInstance<%T>(theEnv, thisArg) ?: run", classType)
        // `unwrapInstance` returns nullable; this `?: run { throw ... }` is intentionally
        // unconditional — it must never return when the instance is missing.
        addStatement("throw IllegalStateException(%S)", "$className: failed to unwrap native instance")
        endControlFlow()
    }

    // ── Method wrappers ──

    fun buildMethodWrapperFunc(
        className: String,
        method: MethodExportInfo,
        classType: ClassName,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
        debugLogging: Boolean = false,
        traceLogging: Boolean = false,
    ): FunSpec {
        val kotlinName = method.kotlinName
        // This is the label used in error messages, e.g. `Counter.increment` for class `Counter`
        // and JS name `increment`.
        val errorContext = "$className.${method.jsName}"
        val body = CodeBlock.builder()
        body.addUnwrapPreamble(className, classType)

        // Named arguments are used when present; otherwise the positional list is passed, and an
        // empty positional list gives a no-argument call.
        emitWrapperBody(
            WrapperCallableSpec(
                errorContext = errorContext,
                params = method.parameters,
                returnType = method.returnType,
                // `instance` is in scope from addUnwrapPreamble above.
                buildCallExpr = { named, positional ->
                    val args = named.ifEmpty { positional }
                    "instance.$kotlinName($args)"
                },
                isSuspend = method.isSuspend,
            ),
            body, napiImports, typeRegistry, debugLogging, traceLogging,
        )

        return buildNapiCallback(method.wrapperFunctionName, body.build())
    }

    /**
     * Output order follows `methods`, and every wrapper adds to the same `napiImports` set.
     */
    fun buildMethodWrapperFuncs(
        className: String,
        methods: List<MethodExportInfo>,
        classType: ClassName,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
        debugLogging: Boolean = false,
        traceLogging: Boolean = false,
    ): List<FunSpec> =
        methods.map { buildMethodWrapperFunc(className, it, classType, napiImports, typeRegistry, debugLogging, traceLogging) }

    fun buildStaticMethodWrapperFunc(
        className: String,
        method: MethodExportInfo,
        classType: ClassName,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
        debugLogging: Boolean = false,
        traceLogging: Boolean = false,
    ): FunSpec {
        val kotlinName = method.kotlinName
        val errorContext = "$className.${method.jsName}"
        val body = CodeBlock.builder()
        // A static wrapper only needs the env; the call goes through the class name, so no native
        // instance is unwrapped.
        body.addEnvPreamble()

        emitWrapperBody(
            WrapperCallableSpec(
                errorContext = errorContext,
                params = method.parameters,
                returnType = method.returnType,
                buildCallExpr = { named, positional ->
                    val args = named.ifEmpty { positional }
                    "$className.$kotlinName($args)"
                },
                isSuspend = method.isSuspend,
            ),
            body, napiImports, typeRegistry, debugLogging, traceLogging,
        )

        return buildNapiCallback(method.wrapperFunctionName, body.build())
    }

    // ── Property getters/setters ──

    /**
     * Identifies what a property's getter/setter should execute against.
     *
     * - [Instance]: the prop is declared on the exported class itself. The wrapper unwraps
     *   the JS `this` into a `instance` local and emits `instance.<kotlinName>` in
     *   field-access position. Used for class properties (and any property that should be
     *   bound to a native instance).
     * - [Direct]: the prop belongs to a "direct" owner — a top-level function holder, or
     *   a companion object. The wrapper doesn't need a native instance; it emits
     *   `<ownerLabel>.<kotlinName>`. Used for top-level vals/vars and companion properties.
     *
     * Sealed class makes the two shapes unambiguous: you can't pass partial state (e.g. an
     * instance name without the matching classType) by mistake.
     */
    sealed class PropertyTarget {
        /** Display name for this owner — used in error messages and (for [Direct]) the
         *  receiver expression. For [Instance] this is the unqualified class name; for
         *  [Direct] this is the dotted owner label, e.g. `Util` or `Foo.Companion`. */
        abstract val ownerLabel: String

        /** Property declared on an exported class — read through `instance.<kotlinName>`. */
        data class Instance(val className: String, val classType: ClassName) : PropertyTarget() {
            /**
             * For an instance, the owner label is just the unqualified class name.
             */
            override val ownerLabel: String = className
        }

        /** Property declared on a top-level holder (or companion) — read as `<ownerLabel>.<kotlinName>`.
         *  No per-instance unwrap needed; the generated callback emits env preamble only. */
        data class Direct(
            override val ownerLabel: String,
            val ownerType: ClassName,
        ) : PropertyTarget()
    }

    /**
     * The preamble shape must match the receiver used later: `Instance` leaves `instance` in
     * scope, while `Direct` does not.
     */
    private fun CodeBlock.Builder.addPropertyPreamble(target: PropertyTarget) {
        when (target) {
            is PropertyTarget.Instance -> addUnwrapPreamble(target.className, target.classType)
            is PropertyTarget.Direct -> addEnvPreamble()
        }
    }

    /** Receiver expression for a property access at the kotlin layer. */
    private fun propertyReadExpr(target: PropertyTarget, prop: PropertyExportInfo): String = when (target) {
        is PropertyTarget.Instance -> "instance.${prop.kotlinName}"
        is PropertyTarget.Direct -> "${target.ownerLabel}.${prop.kotlinName}"
    }

    fun buildPropertyGetter(
        prop: PropertyExportInfo,
        target: PropertyTarget,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
    ): FunSpec {
        val body = CodeBlock.builder()
        body.addPropertyPreamble(target)
        // The error context uses the JS name, so messages name the property as JS sees it.
        body.beginControlFlow("return wrapFFICall(theEnv, %S)", "${target.ownerLabel}.${prop.jsName}")
        body.addStatement(
            "%L",
            NapiConversionExpressions.toNapi(prop.type, "theEnv", propertyReadExpr(target, prop), napiImports, typeRegistry),
        )
        body.endControlFlow()
        return buildNapiCallback(prop.getterWrapperName, body.build())
    }

    fun buildPropertySetter(
        prop: PropertyExportInfo,
        target: PropertyTarget,
        napiImports: MutableSet<String>,
        typeRegistry: TypeConversionResolver = TypeMapping.defaultRegistry(),
    ): FunSpec {
        // Generation fails with this message rather than emitting a setter under a null name; a
        // writable property must carry a setter wrapper name.
        val setterWrapperName = requireNotNull(prop.setterWrapperName) {
            "${target.ownerLabel}.${prop.jsName}: writable property is missing a setter wrapper name"
        }
        // Helper names are recorded in the shared `napiImports` set so the caller can import every
        // helper the generated file uses.
        napiImports.add("getArkUndefined")
        val body = CodeBlock.builder()
        body.addPropertyPreamble(target)
        val errorCtx = "${target.ownerLabel}.${prop.jsName}"
        napiImports.add("getCbInfoWithSize")
        body.beginControlFlow("return wrapFFICall(theEnv, %S)", errorCtx)
            .addStatement("val args = getCbInfoWithSize(theEnv, info, 1)!!")
        // The property is treated as a one-parameter call; the assignment below relies on that
        // parameter being extracted into the local `p0`.
        val singleParam = listOf(ParamInfo(name = prop.jsName, type = prop.type))
        with(CodegenHelpers) {
            body.addParamExtraction(singleParam, napiImports, typeRegistry)
        }
        when (target) {
            is PropertyTarget.Instance -> body.addStatement("instance.%L = p0", prop.kotlinName)
            is PropertyTarget.Direct -> body.addStatement("%T.%L = p0", target.ownerType, prop.kotlinName)
        }
        // A setter yields JS undefined as its result, so the wrap block still returns a
        // napi_value.
        body.addStatement("getArkUndefined(theEnv)")
            .endControlFlow()
        return buildNapiCallback(setterWrapperName, body.build())
    }
}

/**
 * Builds `fun name(env: napi_env?, info: napi_callback_info?): napi_value? { body }`, the shape
 * that `staticCFunction(::name)` takes.
 */
internal fun buildNapiCallback(name: String, body: CodeBlock): FunSpec =
    FunSpec.builder(name)
        .addParameter("env", ClassCodegenHelper.NAPI_ENV.copy(nullable = true))
        .addParameter("info", ClassCodegenHelper.NAPI_CALLBACK_INFO.copy(nullable = true))
        .returns(ClassCodegenHelper.NAPI_VALUE.copy(nullable = true))
        .addCode(body)
        .build()

/**
 * Binds a non-null `theEnv` from the callback parameter `env`; a null env returns null.
 */
internal fun CodeBlock.Builder.addEnvPreamble() {
    addStatement("val theEnv = env ?: return null")
}
