/*
 * Builds KotlinPoet code fragments that register exported functions, top-level properties,
 * singleton objects and classes on a JavaScript-facing exports object, appending each fragment to
 * a caller-supplied CodeBlock.Builder. The emitted code refers to `env` and `exports` without
 * declaring them, so the caller must place it where both are in scope. topologicalSortClasses
 * orders classes so that a parent present in the list comes before its subclasses.
 * addClassRegistration writes one named-argument call whose method and property lists are produced
 * by emitDescriptorList, then records the resulting constructor in FFIConstructorRegistry.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.squareup.kotlinpoet.CodeBlock
import com.squareup.kotlinpoet.joinToCode

internal object RegistrationItems {
    /**
     * Depth-first walk over parentJsName: a parent name that is not in the list is ignored, so
     * that class keeps its input position. For example, input [B(parent A), A] yields [A, B]. With
     * duplicate jsClassName values, associateBy keeps the last entry for parent lookup, and
     * visited drops the later duplicates from the result.
     */
    fun topologicalSortClasses(classes: List<ClassExportInfo>): List<ClassExportInfo> {
        val byName = classes.associateBy { it.jsClassName }
        val sorted = mutableListOf<ClassExportInfo>()
        val visited = mutableSetOf<String>()

        // Known parents are placed before their subclasses.
        fun visit(cls: ClassExportInfo) {
            if (cls.jsClassName in visited) return
            val parentInfo = cls.parentJsName?.let { byName[it] }
            if (parentInfo != null) visit(parentInfo)
            // Marking the class only after its parent has been visited is what puts the parent
            // into sorted first.
            visited.add(cls.jsClassName)
            sorted.add(cls)
        }

        for (cls in classes) {
            visit(cls)
        }
        return sorted
    }

    fun emitFunctionRegistration(body: CodeBlock.Builder, functions: List<FunctionExportInfo>) {
        // With no functions nothing is emitted, not even an empty array.
        if (functions.isEmpty()) return
        // Produces arrayOf("name" to staticCFunction(::wrapper), ...).forEach { (name, fn) ->
        // defineFunctionToExport(...) }, with one pair per function separated by ",\n".
        body.add("arrayOf(\n")
        body.add(
            functions.map { func ->
                CodeBlock.of("    %S to staticCFunction(::%L)", func.jsName, func.wrapperFunctionName)
            }.joinToCode(
                separator = ",\n",
                suffix = "\n",
            )
        )
        body.beginControlFlow(").forEach { (name, fn) ->")
        body.addStatement("defineFunctionToExport(env, exports, name, fn)")
        body.endControlFlow()
    }

    fun emitTopLevelPropertyRegistration(body: CodeBlock.Builder, properties: List<TopLevelPropertyExportInfo>) {
        for (prop in properties) {
            // A null setterWrapperName marks the property as read-only, and null is then passed in
            // the setter position.
            if (prop.setterWrapperName != null) {
                body.addStatement(
                    "definePropertyOnObject(env, exports, %S, staticCFunction(::%L), staticCFunction(::%L))",
                    prop.jsName,
                    prop.getterWrapperName,
                    prop.setterWrapperName,
                )
            } else {
                body.addStatement(
                    "definePropertyOnObject(env, exports, %S, staticCFunction(::%L), null)",
                    prop.jsName,
                    prop.getterWrapperName,
                )
            }
        }
    }

    fun emitObjectRegistration(body: CodeBlock.Builder, objects: List<ObjectExportInfo>) {
        for (obj in objects) {
            // The local val is named _obj_<jsName>, so each object's jsName must be a valid Kotlin
            // identifier and unique within the body, or the generated declarations clash.
            body.addStatement("val _obj_%L = createArkObject(env)", obj.jsName)

            for (method in obj.methods) {
                body.addStatement(
                    "defineFunctionToExport(env, _obj_%L, %S, staticCFunction(::%L))",
                    obj.jsName,
                    method.jsName,
                    method.wrapperFunctionName,
                )
            }

            for (prop in obj.properties) {
                if (prop.setterWrapperName != null) {
                    body.addStatement(
                        "definePropertyOnObject(env, _obj_%L, %S, staticCFunction(::%L), staticCFunction(::%L))",
                        obj.jsName,
                        prop.jsName,
                        prop.getterWrapperName,
                        prop.setterWrapperName,
                    )
                } else {
                    body.addStatement(
                        "definePropertyOnObject(env, _obj_%L, %S, staticCFunction(::%L), null)",
                        obj.jsName,
                        prop.jsName,
                        prop.getterWrapperName,
                    )
                }
            }

            // The object is attached to exports only after all of its methods and properties have
            // been defined.
            body.addStatement("exports.setNamedProperty(env, %S, _obj_%L)", obj.jsName, obj.jsName)
        }
    }

    fun addClassRegistration(body: CodeBlock.Builder, classInfo: ClassExportInfo) {
        // hasStatics decides whether the properties argument needs a trailing comma, because empty
        // static lists are omitted entirely.
        val hasStatics = classInfo.staticMethods.isNotEmpty() || classInfo.staticProperties.isNotEmpty()

        body.add("val _ctor_%L = defineClassToExport(\n", classInfo.jsClassName)
        body.add("    env = env,\n")
        body.add("    exports = exports,\n")
        body.add("    className = %S,\n", classInfo.jsClassName)
        body.add("    constructorCallback = staticCFunction(::%L),\n", classInfo.constructorWrapperName)

        // Instance lists are always written (as emptyList() when empty), while static lists are
        // dropped when empty. The comma flags leave the last emitted argument without a comma. For
        // example, with static methods but no static properties, staticMethods gets no comma and
        // staticProperties is skipped.
        emitMethodsList(body, "methods", classInfo.methods, allowEmpty = true, trailingComma = true)
        emitPropertiesList(body, "properties", classInfo.properties, allowEmpty = true, trailingComma = hasStatics)
        emitMethodsList(body, "staticMethods", classInfo.staticMethods, allowEmpty = false, trailingComma = classInfo.staticProperties.isNotEmpty())
        emitPropertiesList(body, "staticProperties", classInfo.staticProperties, allowEmpty = false, trailingComma = false)

        body.add(")\n")
        // The constructor is stored under jsClassName, and the next statement maps kotlinFqn to
        // that same jsClassName.
        body.addStatement("FFIConstructorRegistry.storeConstructor(%S, env, _ctor_%L)", classInfo.jsClassName, classInfo.jsClassName)
        body.addStatement("FFIConstructorRegistry.registerJsClassName(%S, %S)", classInfo.kotlinFqn, classInfo.jsClassName)
    }

    /**
     * The eight-space indent nests each item inside the four-space `listOf(` argument.
     */
    private fun methodItemCode(method: MethodExportInfo): CodeBlock =
        CodeBlock.of("        %S to staticCFunction(::%L)", method.jsName, method.wrapperFunctionName)

    private fun propertyItemCode(prop: PropertyExportInfo): CodeBlock =
        if (prop.setterWrapperName != null) {
            CodeBlock.of("        FFIPropertyDescriptor(%S, staticCFunction(::%L), staticCFunction(::%L))",
                prop.jsName, prop.getterWrapperName, prop.setterWrapperName)
        } else {
            CodeBlock.of("        FFIPropertyDescriptor(%S, staticCFunction(::%L), null)",
                prop.jsName, prop.getterWrapperName)
        }

    private fun <T> emitDescriptorList(
        body: CodeBlock.Builder,
        paramName: String,
        items: List<T>,
        allowEmpty: Boolean,
        trailingComma: Boolean,
        itemCode: (T) -> CodeBlock,
    ) {
        // An empty list is skipped when allowEmpty is false, and written as emptyList() otherwise.
        if (items.isEmpty() && !allowEmpty) return
        val comma = if (trailingComma) "," else ""
        if (items.isEmpty()) {
            body.add("    $paramName = emptyList()$comma\n")
        } else {
            body.add("    $paramName = listOf(\n")
            body.add(items.map(itemCode).joinToCode(separator = ",\n", suffix = "\n"))
            body.add("    )$comma\n")
        }
    }

    private fun emitMethodsList(
        body: CodeBlock.Builder,
        paramName: String,
        methods: List<MethodExportInfo>,
        allowEmpty: Boolean,
        trailingComma: Boolean,
    ) = emitDescriptorList(body, paramName, methods, allowEmpty, trailingComma, ::methodItemCode)

    private fun emitPropertiesList(
        body: CodeBlock.Builder,
        paramName: String,
        properties: List<PropertyExportInfo>,
        allowEmpty: Boolean,
        trailingComma: Boolean,
    ) = emitDescriptorList(body, paramName, properties, allowEmpty, trailingComma, ::propertyItemCode)
}
