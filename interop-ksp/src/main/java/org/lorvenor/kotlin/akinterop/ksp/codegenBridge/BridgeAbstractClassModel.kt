package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

/** BridgeAbstractProcessor 的代码生成模型，封装抽象类、参数类、方法类与属性

此模型是代码生成的中间表示。

 * @property simpleName 类或 interface 的简名
 * @property qualifiedName 完整 Kotlin 限定名
 * @property kotlinTypeName Kotlin 类型名称
 * @property interfaceSuperType interface 名称（默认与 simpleName 相同）
 * @property isInterface class 是否为 interface关键字类型
 * @property constructorParams init 构造器参数
 * @property secondaryConstructors 次要构造器列表
 * @property abstractMethods 抽象方法声明
 * @property abstractProperties 抽象属性声明
 * @property wrappedObjMethods wrappedObj 方法转发
 * @property wrappedObjStorageProperties wrappedObj 实例存储属性
 * @property wrappedObjMutableProperties wrappedObj 可变属性转发
 * @property finalWrappedObjMethods final 的 wrappedObj 方法
 * @property concreteMethods 具体实现方法
 */
data class BridgeAbstractClassModel(
    val simpleName: String,
    val qualifiedName: String,
    val kotlinTypeName: String,
    val interfaceSuperType: String = simpleName,
    val isInterface: Boolean = false,
    val constructorParams: List<BridgeParamInfo>,
    val secondaryConstructors: List<BridgeSecondaryConstructorInfo> = emptyList(),
    val abstractMethods: List<BridgeMethodInfo>,
    val abstractProperties: List<BridgePropertyInfo>,
    val wrappedObjMethods: List<BridgeMethodInfo>,
    val wrappedObjStorageProperties: List<BridgePropertyInfo>,
    val wrappedObjMutableProperties: List<BridgePropertyInfo>,
    val finalWrappedObjMethods: List<BridgeMethodInfo> = emptyList(),
    val concreteMethods: List<BridgeMethodInfo>,
)
