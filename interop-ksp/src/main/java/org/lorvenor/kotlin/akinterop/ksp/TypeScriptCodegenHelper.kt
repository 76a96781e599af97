package org.lorvenor.kotlin.akinterop.ksp

/**
 * Helper for generating TypeScript code elements.
 *
 * Centralizes parameter and return type formatting.
 */
object TypeScriptCodegenHelper {

    /**
     * Format a parameter declaration for TypeScript.
     *
     * @param name Parameter name
     * @param type Export type
     * @return Formatted parameter (e.g., "x: number | null | undefined")
     */
    fun formatParam(
        name: String,
        type: ExportType,
        optional: Boolean = false,
        typeScriptResolver: TypeScriptTypeResolver = TypeScriptMapping.defaultRegistry()
    ): String {
        val tsType = typeScriptResolver.resolveTypeScriptType(type)
        // Optional (trailing `= default`) params are emitted as `name?:`. Nullable
        // params accept both `null` and `undefined`.
        return when {
            // Optionality takes precedence over nullability, so an optional nullable parameter
            // renders as `name?: T` with no `| null`.
            optional -> "$name?: $tsType"
            type.nullable -> "$name: $tsType | null | undefined"
            else -> "$name: $tsType"
        }
    }

    /**
     * Format a return type declaration for TypeScript.
     *
     * Nullable (`T?`) return types widen to `T | undefined`. Implemented-interface
     * returns widen to `null | undefined` instead (see [formatImplementedReturnType]).
     * Suspend functions are wrapped in `Promise<...>`.
     *
     * @param returnType Return type (non-nullable or nullable)
     * @return Formatted return type (e.g., "number | undefined")
     */
    fun formatReturnType(
        returnType: ExportType,
        typeScriptResolver: TypeScriptTypeResolver = TypeScriptMapping.defaultRegistry(),
        isSuspend: Boolean = false
    ): String {
        val baseReturnType = typeScriptResolver.resolveTypeScriptType(returnType)
        // Nullable returns widen with `undefined` only; `null` is not part of the emitted type.
        val nullableReturnType = if (returnType.nullable) {
            "$baseReturnType | undefined"
        } else {
            baseReturnType
        }
        // The Promise wraps the already-widened type, so a nullable suspend return becomes
        // `Promise<T | undefined>`.
        return if (isSuspend) "Promise<$nullableReturnType>" else nullableReturnType
    }

    /** Return type for implemented interface methods; nullable widens to `T | null | undefined`. */
    fun formatImplementedReturnType(
        returnType: ExportType,
        typeScriptResolver: TypeScriptTypeResolver = TypeScriptMapping.defaultRegistry(),
        isSuspend: Boolean = false
    ): String {
        val baseReturnType = typeScriptResolver.resolveTypeScriptType(returnType)
        // Unlike formatReturnType, this also admits `null`, so implementing code may return either
        // null or undefined for a nullable result.
        val nullableReturnType = if (returnType.nullable) {
            "$baseReturnType | null | undefined"
        } else {
            baseReturnType
        }
        return if (isSuspend) "Promise<$nullableReturnType>" else nullableReturnType
    }

    /**
     * Format a property declaration for TypeScript.
     *
     * @param name Property name
     * @param type Export type
     * @return Formatted property (e.g., "id: number" or "label?: string")
     */
    fun formatPropertyDecl(
        name: String,
        type: ExportType,
        typeScriptResolver: TypeScriptTypeResolver = TypeScriptMapping.defaultRegistry()
    ): String {
        val tsType = typeScriptResolver.resolveTypeScriptType(type)
        // A nullable property is marked optional rather than typed with `| null`, so `label?:
        // string` names no `null`.
        return if (type.nullable) {
            // Nullable property: use optional syntax
            "$name?: $tsType"
        } else {
            // Non-nullable: required property
            "$name: $tsType"
        }
    }
}
