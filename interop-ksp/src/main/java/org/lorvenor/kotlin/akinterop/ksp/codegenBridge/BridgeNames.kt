/*
 * Maps one simple name to the names of its two generated classes.
 */
package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

/** 生成目标类名的统一工厂，拼接"Impl"/"Proxy"后缀。 */
internal object BridgeNames {
    /**
     * "Foo" gives "FooProxy".
     */
    fun proxyClassName(simpleName: String) = "${simpleName}Proxy"
    /**
     * "Foo" gives "FooImpl".
     */
    fun implClassName(simpleName: String) = "${simpleName}Impl"
}
