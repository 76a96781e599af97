/*
 * Checks that a function declaration can be exported and turns it into a FunctionExportInfo, or
 * logs an error and returns null. The checks run in order: the function must be top-level, then
 * each parameter type and then the return type must be exportable under the context's type
 * registry. The first failure stops processing. Names, parameters, return type and the suspend
 * flag are read only after every check passes.
 */
package org.lorvenor.kotlin.akinterop.ksp

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.Modifier

internal fun generateFunctionExport(
    funcDecl: KSFunctionDeclaration,
    logger: KSPLogger,
    context: CodegenContext = CodegenContext.isolated(),
): FunctionExportInfo? {
    // Any enclosing declaration, whether a class or a function, causes rejection, and the error is
    // attached to the function.
    if (funcDecl.parentDeclaration != null) {
        logger.error("@KNExportFunction functions must be top-level (not nested or member functions)", funcDecl)
        return null
    }
    val openWrapperFnName = context.names.topLevelFunctionWrapper(funcDecl.simpleName.asString())
    for (param in funcDecl.parameters) {
        val resolved = param.type.resolve()
        val typeName = resolved.qualifiedTypeName()
        if (!resolved.isExportableType(context.typeRegistry)) {
            // Unit is left out of the supported list shown for parameters, but the return-type
            // message keeps it.
            val supported = context.typeRegistry.supportedTypeNames()
                .filter { it != "kotlin.Unit" }
                .joinToString(", ") { it.removePrefix("kotlin.") }
            // Only the simple name is shown, so a type like a.b.Foo is reported as 'Foo'.
            logger.error("@KNExportFunction: parameter type '${typeName.substringAfterLast('.')}' is not supported. Supported: $supported", param)
            return null
        }
    }
    val returnResolved = funcDecl.returnType?.resolve()
    // With no return type reference, the name falls back to kotlin.Unit and the check below is
    // skipped.
    val fnReturnTypeName = returnResolved?.qualifiedTypeName() ?: "kotlin.Unit"
    if (returnResolved != null && !returnResolved.isExportableType(context.typeRegistry)) {
        val supported = context.typeRegistry.supportedTypeNames()
            .joinToString(", ") { it.removePrefix("kotlin.") }
        logger.error("@KNExportFunction: return type '${fnReturnTypeName.substringAfterLast('.')}' is not supported. Supported: $supported", funcDecl)
        return null
    }
    val returnType = funcDecl.extractReturnType()
    val isSuspend = Modifier.SUSPEND in funcDecl.modifiers

    return FunctionExportInfo(
        jsName = funcDecl.extractJsName(),
        wrapperFunctionName = openWrapperFnName,
        parameters = funcDecl.extractParameters(),
        returnType = returnType,
        isSuspend = isSuspend,
    )
}
