package org.lorvenor.kotlin.akinterop.ksp

/**
 * Export description of a `@KNExportInterface`-annotated interface.
 *
 * @property jsName Class-name segment: `"Service"`.
 * @property methods Exported methods of the interface. JS-colliding Kotlin signatures are resolved via `@KNExportFunction(name = "…")`.
 * @property parentJsNames JS-name segments of the directly-extended interfaces that carry `@KNExportInterface`. Empty for a root.
 * @property declaredMethodNames Kotlin method names not covered by an exported ancestor.
 */
data class InterfaceExportInfo(
    val jsName: String,
    val methods: List<InterfaceMethodInfo>,
    val parentJsNames: List<String> = emptyList(),
    val declaredMethodNames: Set<String> = methods.map { it.name }.toSet(),
)
