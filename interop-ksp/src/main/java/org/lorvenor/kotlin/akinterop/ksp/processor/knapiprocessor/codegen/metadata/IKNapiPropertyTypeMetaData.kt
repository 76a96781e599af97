/*
 * Supplies default helpers that render getter and setter code, plus parameter type lists, for
 * exposing a property. A property of a ClassKind.OBJECT declaration is static and is reached
 * through the class name. For any other class the receiver arrives as params[0], which moves a
 * setter's new value to params[1]. Each type list matches the indexes that its invoke snippet
 * reads.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.ClassKind
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType

interface IKNapiPropertyTypeMetaData {
    fun type(clazz: KSClassDeclaration): String {
        // Only ClassKind.OBJECT counts as static; every other kind, interfaces included, is
        // treated as a member.
        return if (clazz.classKind == ClassKind.OBJECT) "KSPPropertyType.Static" else "KSPPropertyType.Member"
    }

    fun isStatic(clazz: KSClassDeclaration): Boolean {
        return clazz.classKind == ClassKind.OBJECT
    }

    fun getClazzName(clazz: KSClassDeclaration): String {
        return clazz.asKtType()
    }

    fun getPropertyType(property: KSPropertyDeclaration): String {
        return property.type.asKtType()
    }

    fun getPropertyName(property: KSPropertyDeclaration): String {
        return property.simpleName.asString()
    }

    /**
     * For a class rendered as Foo with property x, this yields return (params[0] as Foo).x, or
     * return Foo.x when Foo is an object.
     */
    fun getGetterInvoke(clazz: KSClassDeclaration, property: KSPropertyDeclaration): String {
        return if (isStatic(clazz)) {
            "return ${getClazzName(clazz)}.${getPropertyName(property)}"
        } else {
            "return (params[0] as ${getClazzName(clazz)}).${getPropertyName(property)}"
        }
    }

    fun getGetterParams(clazz: KSClassDeclaration, property: KSPropertyDeclaration): String {
        return if (isStatic(clazz)) {
            "arrayOf()"
        } else {
            "arrayOf(typeOf<${getClazzName(clazz)}>())"
        }
    }

    fun getSetterInvoke(clazz: KSClassDeclaration, property: KSPropertyDeclaration): String {
        return if (isStatic(clazz)) {
            "${getClazzName(clazz)}.${getPropertyName(property)} = params[0] as ${getPropertyType(property)}"
        } else {
            "(params[0] as ${getClazzName(clazz)}).${getPropertyName(property)} = params[1] as ${getPropertyType(property)}"
        }
    }

    /**
     * A static property lists one entry for the value. A member property lists the receiver type
     * first and the value type second, matching getSetterInvoke.
     */
    fun getSetterParams(clazz: KSClassDeclaration, property: KSPropertyDeclaration): String {
        return if (isStatic(clazz)) {
            "arrayOf(typeOf<${getPropertyType(property)}>())"
        } else {
            "arrayOf(typeOf<${getClazzName(clazz)}>(), typeOf<${getPropertyType(property)}>())"
        }
    }
}
