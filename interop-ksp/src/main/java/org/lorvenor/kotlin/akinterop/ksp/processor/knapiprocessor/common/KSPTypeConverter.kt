/*
 * Renders KSP symbols as Kotlin source text: type references, function signatures, callable names,
 * class types and type-parameter declarations. Type references resolve recursively through
 * KSTypeReference.asKtType. KSTypeParameter.toTypeString decides whether a type parameter is
 * written as its name or replaced by its upper bounds. Callers pass the names of the type
 * parameters in scope as keepTypeParameterNames, and every other type parameter is replaced by its
 * bounds.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common

import com.google.devtools.ksp.isConstructor
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSTypeAlias
import com.google.devtools.ksp.symbol.KSTypeParameter
import com.google.devtools.ksp.symbol.KSTypeReference
import com.google.devtools.ksp.symbol.Variance
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isGenericType

fun KSTypeReference.asKtType(keepTypeParameterNames: List<String> = listOf()): String {
    val type = this.resolve()
    // Branches are tried in order and the first match wins. The nullable marker is added
    // afterwards for every branch, so a nullable reference to an alias gets "?" after its expanded
    // type.
    val baseType = when {
        KtTypes.hasGenericType(type) -> {
            val rawType = type.declaration.qualifiedName?.asString() ?: type.declaration.simpleName.asString()
            val typeArguments = type.arguments.joinToString(", ") {
                // A star argument gives "*". Otherwise the variance label is followed by a space,
                // and the invariant label is empty, so List<String> becomes
                // "kotlin.collections.List< kotlin.String>".
                if (it.variance == Variance.STAR) it.variance.label else it.variance.label + " " + it.type?.asKtType(keepTypeParameterNames)
            }
            "$rawType<$typeArguments>"
        }

        KtTypes.isGenericType(type) -> {
            (type.declaration as KSTypeParameter).toTypeString(keepTypeParameterNames)
        }

        KtTypes.isTypeAlias(type) -> {
            (type.declaration as KSTypeAlias).type.asKtType(keepTypeParameterNames)
        }
        else -> {
            if (type.declaration.qualifiedName != null) {
                type.declaration.qualifiedName!!.asString()
            } else {
                // A type without a qualified name is reported through the shared logger instead of
                // being rendered by name.
                KNapiEnvironment.logger.exception(Exception("无法解析类型 : $type"))
                Unit
            }
        }
    }
    val nullable = if (type.isMarkedNullable) "?" else ""
    return "${baseType}$nullable"
}

fun KSFunctionDeclaration.toKtFunction(): String {
    val components = mutableListOf<String>()
    components.add(typeParametersDeclarations())
    // The function's own type parameters are kept as names in parameter and return types, so fun
    // <T : Number> f(x: T) renders its parameter as "x: T" rather than as T's bound.
    val declaredTypeParameters = typeParameters.map { it.simpleName.asString() }
    if (isConstructor()) {
        components.add("constructor")
    } else {
        components.add(simpleName.asString())
    }
    val params = parameters.joinToString {
        "${it.name!!.asString()}: ${it.type.asKtType(declaredTypeParameters)}"
    }
    components.add("($params)")
    if (!isConstructor()) {
        components.add(": ${returnType?.asKtType(declaredTypeParameters)}")
    }
    // Parts are joined with no separator, so a plain fun f(x: Int) returning Unit gives "f(x:
    // kotlin.Int): kotlin.Unit".
    return components.joinToString(separator = "")
}

fun KSFunctionDeclaration.typeParametersDeclarations(): String {
    return if (this.isGenericType()) {
        "<${typeParameters.joinToString(", ") { typeParameter ->
            typeParameter.toGenericDeclaration()
        }}>"
    } else {
        ""
    }
}

fun KSFunctionDeclaration.toKtFunctionCallableName(useQualifiedName: Boolean = true, keepTypeParameterNames: List<String> = listOf()): String {
    // Type arguments go through toTypeString. Without kept names, a parameter T : Number is
    // written as "kotlin.Number" and an unbounded one as "Any?".
    return if (this.isGenericType()) {
        "${
            if (useQualifiedName) qualifiedName!!.asString() 
            else simpleName.asString()
        }<${typeParameters.joinToString(", ") { 
            it.toTypeString(keepTypeParameterNames) 
        }}>"
    } else {
        if (useQualifiedName) qualifiedName!!.asString() 
        else simpleName.asString()
    }
}

fun KSClassDeclaration.asKtType(): String {
    // A companion object is rendered as its enclosing class. The cast expects the parent
    // declaration to be a class.
    if (simpleName.asString() == "Companion") {
        val parentClassDeclaration = parentDeclaration as KSClassDeclaration
        return parentClassDeclaration.asKtType()
    }
    // Type parameters are rendered with no kept names, so each unbounded parameter of a generic
    // class appears as "Any?" in the result.
    return "${qualifiedName?.asString() ?: ""}${this.typeParametersResolved()}"
}

fun KSClassDeclaration.typeParametersResolved(): String {
    return if (this.isGenericType()) {
        "<${typeParameters.joinToString(", ") { typeParameter ->
            typeParameter.toTypeString()
        }}>"
    } else {
        ""
    }
}

/**
 *
 * 保留名称中的类型参数返回其名称，否则返回以 " & " 连接的上界，无上界时为 Any?
 *
 */
fun KSTypeParameter.toTypeString(keepTypeParameterNames : List<String> = listOf()): String {
    if (keepTypeParameterNames.contains(simpleName.asString())) {
        return simpleName.asString()
    }
    // Within its own bounds the parameter keeps its name, so a bound that refers to it, such as
    // T : Comparable<T>, gives "kotlin.Comparable< T>" instead of resolving T again.
    val bounds = bounds.map {
        it.asKtType(keepTypeParameterNames + simpleName.asString())
    }.joinToString(" & ")
    return bounds.ifEmpty { "Any?" }
}

/**
 *
 * 生成类型参数声明 : [reified ]型变 名称[ : 上界 & 上界]
 *
 */
fun KSTypeParameter.toGenericDeclaration(): String {
    val reifiedStr = if (this.isReified) "reified " else ""
    val boundsStr = if (bounds.any()) {
        bounds.joinToString(" & ", prefix = " : ") {
            it.asKtType()
        }
    } else ""
    // The output order is the reified marker, then variance, then name. An invariant T : Any gives
    // " T : kotlin.Any", with a leading space because the invariant label is empty.
    return "$reifiedStr${variance.label} ${simpleName.asString()}$boundsStr"
}
