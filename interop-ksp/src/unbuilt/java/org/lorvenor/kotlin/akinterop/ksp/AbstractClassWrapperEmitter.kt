package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import org.lorvenor.kotlin.akinterop.ksp.codegenBridge.BridgeNames

/**
 * Genera el contenido del wrapper puente de una clase `open` de Kotlin
 * exportada al universo Ark.
 *
 * Todo lo generado vive en `org.lorvenor.kotlin.akinterop.generated`:
 *
 * - Un constructor NAPI que crea la instancia interna `_<className>Impl`
 *   y la asocia al `this` JS vía `wrapObject` con su `StableRef`.
 * - Wrappers NAPI de métodos y propiedades (de instancia y estáticos).
 * - `<className>FromNapi` — recupera la instancia Impl del `this` vía
 *   `unwrapInstance` y le asigna un `ArkObject` del mismo receptor.
 */
internal fun buildAbstractClassContent(
    info: ClassExportInfo,
    context: CodegenContext = CodegenContext.isolated(),
): GeneratedContent {
    val className = info.className
    val implName = BridgeNames.implClassName(className)
    val classType = ClassName(info.classPkg, className)
    val stableRef = ClassCodegenHelper.STABLE_REF
    val napiImports = ClassCodegenHelper.baseNapiImports()

    // Constructor: crea la _<className>Impl interna.
    val ctorBody = CodeBlock.builder()
    addEnvPreamble(ctorBody)
    // With no receiver, the callback returns null and no Impl instance is created.
    ctorBody.addStatement("val thisArg = getCbInfoThis(env, info) ?: return null")
    // In the generated constructor, the StableRef keeps the Impl instance alive while the JS
    // object holds its pointer, and thisArg is returned as the constructed object. With no named
    // arguments, parameters are passed as p0, p1 and so on, in declaration order.
    emitWrapperBody(
        WrapperCallableSpec(
            context = "$className.constructor",
            params = info.constructorParams,
            returnType = ExportType("kotlin.Unit"),
            bodyEmitter = { named, _ ->
                // Pasamos cada parámetro NAPI decodificado al ctor de la Impl.
                val args = if (named.isNotEmpty()) named else {
                    // Fallback genérico (sin args nombrados).
                    info.constructorParams.mapIndexed { i, p -> "${p.name} = p$i" }.joinToString(", ")
                }
                "$implName($args)"
            },
            effectEmitter = { callExpr, _ ->
                // Crear la instancia Impl y wrapar el `this` con su stableRef.
                addStatement("val instance = %L", callExpr)
                addStatement("val stableRef = %T.create(instance)", stableRef)
                addStatement("wrapObject(theEnv, thisArg, stableRef.asCPointer(), stableRefFinalizer)")
                addStatement("thisArg")
            },
        ),
        ctorBody, napiImports, context.typeRegistry,
    )
    val constructorFunc = buildNapiCallback(info.constructorWrapperName, ctorBody.build())

    // Métodos de instancia.
    val methodFuncs = ClassCodegenHelper.buildMethodWrapperFuncs(
        className, info.methods, classType, napiImports, context.typeRegistry,
    )

    // Propiedades de instancia (target Instance): getter y, si la propiedad
    // es escribible y tiene wrapper de setter, también setter.
    val instanceTarget = ClassCodegenHelper.PropertyTarget.Instance(className, classType)
    val propFuncs = buildList {
        for (prop in info.properties) {
            add(ClassCodegenHelper.buildPropertyGetter(prop, instanceTarget, napiImports, context.typeRegistry))
            // A property that is read-only or has no setter wrapper name gets only a getter.
            if (!prop.isReadOnly && prop.setterWrapperName != null) {
                add(ClassCodegenHelper.buildPropertySetter(prop, instanceTarget, napiImports, context.typeRegistry))
            }
        }
    }

    // from<className>: recupera la instancia Impl viva desde el `this` y le
    // asigna como ref un `ArkObject` construido sobre el mismo receptor.
    val implType = ClassName("org.lorvenor.kotlin.akinterop.generated", implName)
    val arkObjectClass = ClassName("org.lorvenor.kotlin.akinterop.types", "ArkObject")
    val fromBody = CodeBlock.builder()
    // Throws a NullPointerException when this value was not wrapped by the generated constructor.
    // Each call replaces impl.ref with a new ArkObject over the same receiver.
    fromBody.addStatement("val impl = unwrapInstance<%T>(env, this)!!", implType)
    fromBody.addStatement("impl.ref = %T(env, this)", arkObjectClass)
    fromBody.addStatement("return impl")
    val fromFunc = FunSpec.builder(GeneratedNames.classFromNapiFunction(className))
        .receiver(ClassCodegenHelper.NAPI_VALUE)
        .addParameter("env", ClassCodegenHelper.NAPI_ENV)
        .returns(classType)
        .addCode(fromBody.build())
        .build()

    // Métodos estáticos.
    val staticMethodFuncs = info.staticMethods.map {
        ClassCodegenHelper.buildStaticMethodWrapperFunc(
            className, it, classType, napiImports, context.typeRegistry,
        )
    }

    // Propiedades estáticas (target Direct).
    val staticTarget = ClassCodegenHelper.PropertyTarget.Direct(className, classType)
    val staticPropFuncs = buildList {
        for (prop in info.staticProperties) {
            add(ClassCodegenHelper.buildPropertyGetter(prop, staticTarget, napiImports, context.typeRegistry))
            // The same rule as for instance properties applies: no setter without a setter wrapper
            // name.
            if (!prop.isReadOnly && prop.setterWrapperName != null) {
                add(ClassCodegenHelper.buildPropertySetter(prop, staticTarget, napiImports, context.typeRegistry))
            }
        }
    }

    // The constructor goes first and the FromNapi function last. The other wrappers keep the order
    // their builders returned.
    val allFunctions = mutableListOf<FunSpec>(constructorFunc).apply {
        addAll(methodFuncs); addAll(propFuncs)
        addAll(staticMethodFuncs); addAll(staticPropFuncs)
        add(fromFunc)
    }

    val otherImports = mutableSetOf(
        "org.lorvenor.kotlin.akinterop" to "wrapFFICall",
        "org.lorvenor.kotlin.akinterop.types" to "ArkObject",
    )
    // free() hace falta cuando se usa getCbInfoWithSize.
    if ("getCbInfoWithSize" in napiImports) {
        // napiImports is filled by the wrapper builders above, so this check must stay after all
        // of them have run.
        otherImports += "platform.posix" to "free"
    }
    return GeneratedContent(
        functions = allFunctions,
        regFns = emptyList(),
        napiImports = napiImports,
        kotlinImports = setOf("staticCFunction", "asStableRef", "get"),
        otherImports = otherImports,
        hasConstructorRegistration = true,
    )
}

/** FileSpec wrapper de una clase `open` (una por clase). */
internal fun buildAbstractClassFileSpec(
    info: ClassExportInfo,
    context: CodegenContext = CodegenContext.isolated(),
): FileSpec {
    val content = buildAbstractClassContent(info, context)
    // One file is produced per exported class.
    return buildAggregatedFileSpec(GeneratedNames.classFileSpec(info), content)
}
