/*
 * Supplies default helpers that render Kotlin source for callback types. They give the FunctionN
 * or KSuspendFunctionN type name for a parameter list and return type. They also build the
 * argument list that unpacks an untyped params array and the matching typeOf list.
 */
package org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.codegen.metadata

import com.google.devtools.ksp.symbol.KSTypeReference
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isArkProxy

interface IKNapiFunctionNData {
    fun getFunctionNNameWithType(list: List<KSTypeReference>, returnType: KSTypeReference): String {
        // Without this branch an empty list would render a stray comma, as in Function0<, R>.
        if (list.isEmpty()) {
            return "Function0<${returnType.asKtType()}>"
        }
        return "Function${list.size}<${list.joinToString(", ") { param -> param.asKtType() }}, ${returnType.asKtType()}>"
    }

    fun getKSuspendFunctionNNameWithType(list: List<KSTypeReference>, returnType: KSTypeReference): String {
        // This is the same empty-list guard; two parameters yield KSuspendFunction2<A, B, R>.
        if (list.isEmpty()) {
            return "KSuspendFunction0<${returnType.asKtType()}>"
        }
        return "KSuspendFunction${list.size}<${list.joinToString(", ") { param -> param.asKtType() }}, ${returnType.asKtType()}>"
    }

    fun getFunctionNParamsWithType(list: List<KSTypeReference>): String {
        if (list.isEmpty()) {
            return ""
        }
        // Each argument reads the array slot at its own index. Ark proxy parameters are rebuilt by
        // calling the proxy type's constructor on the raw ArkObject, and all others are plain
        // casts.
        return list.mapIndexed { index, param ->
            if (param.isArkProxy()) {
                "${param.asKtType()}(params[$index] as org.lorvenor.kotlin.akinterop.types.ArkObject)"
            } else {
                "params[$index] as ${param.asKtType()}"
            }
        }.joinToString(", ")
    }

    fun getFunctionNParamsKType(list: List<KSTypeReference>): String {
        // Every ark proxy parameter reports the shared ArkProxy type rather than its own type.
        return list.joinToString(", ") { param ->
            if (param.isArkProxy()) {
                "typeOf<org.lorvenor.kotlin.akinterop.types.ArkProxy>()"
            } else {
                "typeOf<${param.asKtType()}>()"
            }
        }
    }
}
