/*
 * Turns KSP class and interface declarations into BridgeAbstractClassModel values.
 * collectAbstractClass walks an abstract class and its exported abstract-class and interface
 * supertypes. collectInterfaceImplBridge walks an exported interface and its exported super
 * interfaces. Both sort each exported, public, type-valid member into lists by abstractness,
 * openness and default parameters. Name sets are shared across all visited owners, so the first
 * owner reached that declares a name decides how that name is handled. Type strings are normalized
 * by bridgeErasedType, and constructor parameters are matched to exported properties to get their
 * ark read names.
 */
package org.lorvenor.kotlin.akinterop.ksp.codegenBridge

import com.google.devtools.ksp.getDeclaredFunctions
import com.google.devtools.ksp.getDeclaredProperties
import com.google.devtools.ksp.isAbstract
import com.google.devtools.ksp.isConstructor
import com.google.devtools.ksp.isPublic
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.symbol.KSPropertyDeclaration
import com.google.devtools.ksp.symbol.KSTypeParameter
import com.google.devtools.ksp.symbol.KSTypeReference
import com.google.devtools.ksp.symbol.Modifier
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KNapiEnvironment
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.KtTypeConvertValidator
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.common.asKtType
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.exportName
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isAbstractClass
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isInterface
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiConsBind
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportClass
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportField
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiExportInterface
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiHide
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.isNapiMethodBind
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.napiExportClassExportAll
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.napiExportFieldMutable
import org.lorvenor.kotlin.akinterop.ksp.processor.knapiprocessor.utils.napiExportInterfaceExportAll

/**
 * Holds no state: every call builds its own lists and seen-sets, so results never depend on
 * earlier calls.
 */
object BridgeMemberCollector {

    /**
     * Returns null without logging for any declaration that is not an abstract class. An abstract
     * class with no primary constructor logs an error and also returns null. Otherwise the model
     * lists members from the class and every exported supertype reached by collectExportOwners.
     */
    fun collectAbstractClass(clazz: KSClassDeclaration): BridgeAbstractClassModel? {
        if (!clazz.isAbstractClass()) return null
        val primaryCtor = clazz.primaryConstructor
        if (primaryCtor == null) {
            KNapiEnvironment.logger.error("@KNExportClass abstract class '${clazz.simpleName.asString()}' must declare a primary constructor", clazz)
            return null
        }

        // Unnamed parameters fall back to the name "p". The raw list is then matched against this
        // class's own exported properties to fill arkReadName.
        val ctorParams = primaryCtor.parameters.map { p ->
            BridgeParamInfo(
                name = p.name?.asString() ?: "p",
                kotlinType = p.type.asKtType()
            )
        }.let { raw -> clazz.enrichCtorParamsWithArkNames(raw) }

        // An open method lands in concreteMethods and in one WrappedObj list. Abstract members and
        // methods declared on interface owners land only in abstractMethods.
        val abstractMethods = mutableListOf<BridgeMethodInfo>()
        val wrappedObjMethods = mutableListOf<BridgeMethodInfo>()
        val concreteMethods = mutableListOf<BridgeMethodInfo>()
        val abstractProperties = mutableListOf<BridgePropertyInfo>()
        val wrappedObjStorageProperties = mutableListOf<BridgePropertyInfo>()
        val wrappedObjMutableProperties = mutableListOf<BridgePropertyInfo>()
        val finalWrappedObjMethods = mutableListOf<BridgeMethodInfo>()
        // Keyed by simple name only, so overloads sharing a name collapse to the first one
        // accepted. Methods and properties use separate sets, so a property and a method with the
        // same name do not block each other.
        val seenMethods = mutableSetOf<String>()
        val seenProperties = mutableSetOf<String>()

        // 同名成员：先遍历到的 owner（子类）优先。
        for (owner in clazz.collectExportOwners()) {
            owner.collectMethodsFromOwner(
                abstractMethods = abstractMethods,
                wrappedObjMethods = wrappedObjMethods,
                finalWrappedObjMethods = finalWrappedObjMethods,
                concreteMethods = concreteMethods,
                seenMethods = seenMethods
            )
            // Properties are collected after methods for each owner. The order does not matter,
            // because the two kinds never share a seen-set.
            owner.collectPropertiesFromOwner(
                abstractProperties = abstractProperties,
                wrappedObjStorageProperties = wrappedObjStorageProperties,
                wrappedObjMutableProperties = wrappedObjMutableProperties,
                seenProperties = seenProperties
            )
        }

        // 副构造：为每个 secondary constructor 生成 Impl 重载。
        val secondaryConstructors = clazz.collectSecondaryConstructors(primaryCtor)

        // qualifiedName is forced with !!, so a declaration without a qualified name throws here
        // instead of returning null.
        return BridgeAbstractClassModel(
            simpleName = clazz.simpleName.asString(),
            qualifiedName = clazz.qualifiedName!!.asString(),
            kotlinTypeName = clazz.asKtType(),
            isInterface = false,
            constructorParams = ctorParams,
            secondaryConstructors = secondaryConstructors,
            abstractMethods = abstractMethods,
            abstractProperties = abstractProperties,
            wrappedObjMethods = wrappedObjMethods,
            wrappedObjStorageProperties = wrappedObjStorageProperties,
            wrappedObjMutableProperties = wrappedObjMutableProperties,
            finalWrappedObjMethods = finalWrappedObjMethods,
            concreteMethods = concreteMethods
        )
    }

    /**
     * Secondary constructors are the exported constructors other than the primary one. Those whose
     * delegation cannot be parsed are dropped with a warning, so the result can be shorter than
     * the class's list of secondary constructors.
     */
    private fun KSClassDeclaration.collectSecondaryConstructors(
        primaryCtor: KSFunctionDeclaration
    ): List<BridgeSecondaryConstructorInfo> {
        return collectExportConstructors()
            .filter { it != primaryCtor }
            .mapNotNull { ctor -> toSecondaryConstructorInfo(ctor) }
    }

    /**
     * - 存在 isNapiConsBind 的 constructor 时，只处理这些被注解的 constructor
     * - 否则 @KNExportClass(exportAll) 或 enableAutoGenerate 会把所有 public constructor 纳入导出集合
     */
    private fun KSClassDeclaration.collectExportConstructors(): List<KSFunctionDeclaration> {
        // Only entries of getAllFunctions for which isConstructor() holds are kept.
        val constructors = getAllFunctions()
            .filter { it.isConstructor() }
            .toList()

        val annotationConstructors = constructors.filter { it.isNapiConsBind() }
        // When any constructor carries the bind annotation, unannotated ones are ignored entirely,
        // even public ones and even under exportAll. Hidden or type-invalid annotated ones are
        // then removed, which can leave an empty list.
        if (annotationConstructors.isNotEmpty()) {
            return annotationConstructors.filter { !it.isNapiHide() && KtTypeConvertValidator.validate(it) }
        }

        if (!napiExportClassExportAll() && !KNapiEnvironment.enableAutoGenerateConstructor) return emptyList()

        return constructors.filter {
            !it.isAbstract && it.isPublic() && !it.isNapiHide() && KtTypeConvertValidator.validate(it)
        }
    }

    private fun KSClassDeclaration.toSecondaryConstructorInfo(ctor: KSFunctionDeclaration): BridgeSecondaryConstructorInfo? {
        // A parse failure skips only this constructor. The warning is attached to the constructor,
        // so the message points at its source.
        val delegation = BridgeConstructorParser.parseConstructorDelegation(ctor) ?: run {
            KNapiEnvironment.logger.warn(
                "Cannot parse secondary constructor delegation for '${simpleName.asString()}'; skip generating Impl overload",
                ctor
            )
            return null
        }
        // Parameter types here use plain asKtType() without the erasure applied to method
        // parameters. Unnamed parameters become "p".
        val params = ctor.parameters.map { p ->
            BridgeParamInfo(
                name = p.name?.asString() ?: "p",
                kotlinType = p.type.asKtType()
            )
        }
        // The target and arguments of the parsed delegation call are carried over unchanged.
        return BridgeSecondaryConstructorInfo(
            parameters = params,
            delegateTarget = delegation.target,
            delegateArgs = delegation.args
        )
    }

    /**
     * 导出接口是否需要生成 `*Impl` 桥接：至少要有一个导出的 public 属性或方法。
     */
    fun supportsInterfaceImplBridge(iface: KSClassDeclaration): Boolean {
        // Non-interfaces and interfaces without the export annotation are rejected before any
        // member is inspected.
        if (!iface.isInterface() || !iface.isNapiExportInterface()) return false
        var hasProperty = false
        var hasDefaultMethod = false
        var hasAbstractMethod = false
        // Members are scanned across the interface and every exported super interface, and each
        // owner is judged by its own exportAll flag.
        for (owner in iface.collectInterfaceOwners()) {
            val exportAll = owner.napiExportInterfaceExportAll()
            for (prop in owner.getDeclaredProperties()) {
                if (prop.isExportedProperty(owner, exportAll) && prop.isPublic()) {
                    hasProperty = true
                }
            }
            for (func in owner.getDeclaredFunctions()) {
                // No KtTypeConvertValidator check is made here, so methods that the collectors
                // later reject still count toward support.
                if (func.isConstructor() || !func.isExportedMember(owner, exportAll) || !func.isPublic()) {
                    continue
                }
                if (func.isAbstract) {
                    hasAbstractMethod = true
                } else {
                    hasDefaultMethod = true
                }
            }
        }
        // The three flags are only OR-ed, so a single exported public property, abstract method or
        // default method is enough.
        return hasProperty || hasDefaultMethod || hasAbstractMethod
    }

    fun collectInterfaceImplBridge(iface: KSClassDeclaration): BridgeAbstractClassModel? {
        // A null result means the interface is not an exported interface or has no exported public
        // member.
        if (!supportsInterfaceImplBridge(iface)) return null

        // Read-only abstract properties become the constructor parameters of the synthesized type.
        val ctorParams = iface.synthesizeInterfaceCtorParams()
        val abstractMethods = mutableListOf<BridgeMethodInfo>()
        val wrappedObjMethods = mutableListOf<BridgeMethodInfo>()
        val abstractProperties = mutableListOf<BridgePropertyInfo>()
        val seenMethods = mutableSetOf<String>()
        val seenProperties = mutableSetOf<String>()

        // collectInterfaceOwners lists super interfaces before sub-interfaces. With these shared
        // seen-sets, a name declared in both is taken from the super interface.
        for (owner in iface.collectInterfaceOwners()) {
            owner.collectInterfaceImplMethodsFromOwner(abstractMethods, wrappedObjMethods, seenMethods)
            owner.collectInterfaceImplPropertiesFromOwner(abstractProperties, seenProperties)
        }

        // Interfaces yield no secondary constructors, storage or mutable properties, final
        // WrappedObj methods or concrete methods. kotlinTypeName holds the qualified name, while
        // interfaceSuperType holds the simple name with bound-derived type arguments.
        return BridgeAbstractClassModel(
            simpleName = iface.simpleName.asString(),
            qualifiedName = iface.qualifiedName!!.asString(),
            kotlinTypeName = iface.asBridgeImportType(),
            interfaceSuperType = iface.asBridgeInterfaceSuperType(),
            isInterface = true,
            constructorParams = ctorParams,
            secondaryConstructors = emptyList(),
            abstractMethods = abstractMethods,
            abstractProperties = abstractProperties,
            wrappedObjMethods = wrappedObjMethods,
            wrappedObjStorageProperties = emptyList(),
            wrappedObjMutableProperties = emptyList(),
            finalWrappedObjMethods = emptyList(),
            concreteMethods = emptyList()
        )
    }

    private fun KSClassDeclaration.synthesizeInterfaceCtorParams(): List<BridgeParamInfo> {
        // Only exported, public, abstract, read-only properties are added, in owner order with
        // super interfaces first. A name is added once. A mutable property or one with a body does
        // not mark its name as seen, so a later qualifying property with that name is still added.
        val params = buildList {
            val seen = mutableSetOf<String>()
            for (owner in collectInterfaceOwners()) {
                val exportAll = owner.napiExportInterfaceExportAll()
                for (prop in owner.getDeclaredProperties()) {
                    if (!prop.isExportedProperty(owner, exportAll) || !prop.isPublic()) continue
                    val name = prop.simpleName.asString()
                    if (name in seen) continue
                    if (!prop.isMutable && prop.isAbstract()) {
                        seen.add(name)
                        add(BridgeParamInfo(name = name, kotlinType = prop.type.asKtType()))
                    }
                }
            }
        }
        // Ark names are resolved only against properties declared directly on this interface. A
        // parameter taken from a super interface can therefore get an ark name only through the
        // type-based fallbacks.
        return enrichCtorParamsWithArkNamesForInterface(params)
    }

    /** 同 KSClass 的 ark 名解析，用于 *Impl 合成构造。 */
    private fun KSClassDeclaration.enrichCtorParamsWithArkNamesForInterface(
        ctorParams: List<BridgeParamInfo>
    ): List<BridgeParamInfo> {
        val exportAll = napiExportInterfaceExportAll()
        val exportedProps = getDeclaredProperties()
            .filter { it.isExportedProperty(this, exportAll) && it.isPublic() }
            .map { it.toBridgePropertyInfo() }
            .toList()
        // Matching order is the same as in enrichCtorParamsWithArkNames. First comes an exact
        // Kotlin name, then a unique property of the same type ignoring a trailing ?, then the
        // case of one parameter and one property.
        return ctorParams.map { param ->
            val byKotlin = exportedProps.find { it.kotlinName == param.name }
            if (byKotlin != null) param.copy(arkReadName = byKotlin.exportName)
            else {
                val sameType = exportedProps.filter {
                    it.kotlinType.removeSuffix("?") == param.kotlinType.removeSuffix("?")
                }
                if (sameType.size == 1 && sameType[0].kotlinName != param.name)
                    param.copy(arkReadName = sameType[0].exportName)
                else if (ctorParams.size == 1 && exportedProps.size == 1 && exportedProps[0].kotlinName != param.name)
                    param.copy(arkReadName = exportedProps[0].exportName)
                else param
            }
        }
    }

    /**
     * Filtering is the same as in collectMethodsFromOwner, except that interface methods with a
     * body are kept apart instead of being treated as abstract.
     */
    private fun KSClassDeclaration.collectInterfaceImplMethodsFromOwner(
        abstractMethods: MutableList<BridgeMethodInfo>,
        wrappedObjMethods: MutableList<BridgeMethodInfo>,
        seenMethods: MutableSet<String>
    ) {
        val exportAll = napiExportInterfaceExportAll()
        for (func in getDeclaredFunctions()) {
            if (func.isConstructor() || !func.isExportedMember(this, exportAll) || !func.isPublic()) continue
            // Validation runs before the seen check, so a rejected method does not reserve its
            // name, and a same-named method in a later owner can still be taken.
            if (!KtTypeConvertValidator.validate(func)) continue
            val name = func.simpleName.asString()
            if (name in seenMethods) continue
            seenMethods.add(name)
            val info = func.toBridgeMethodInfo()
            // 有 default body 的方法走 WrappedObj 分派。
            if (func.isAbstract) abstractMethods.add(info)
            else wrappedObjMethods += info
        }
    }

    /**
     * Every accepted property goes to abstractProperties, whether or not it has a body.
     */
    private fun KSClassDeclaration.collectInterfaceImplPropertiesFromOwner(
        abstractProperties: MutableList<BridgePropertyInfo>,
        seenProperties: MutableSet<String>
    ) {
        val exportAll = napiExportInterfaceExportAll()
        for (prop in getDeclaredProperties()) {
            if (!prop.isExportedProperty(this, exportAll) || !prop.isPublic()) continue
            // Abstract properties are added without KtTypeConvertValidator; only properties with a
            // body must pass it.
            if (!prop.isAbstract() && !KtTypeConvertValidator.validate(prop.type.resolve())) continue
            val name = prop.simpleName.asString()
            if (name in seenProperties) continue
            seenProperties.add(name)
            abstractProperties.add(prop.toBridgePropertyInfo())
        }
    }

    /** 深度优先遍历：super interface 先于子接口加入结果。 */
    private fun KSClassDeclaration.collectInterfaceOwners(): List<KSClassDeclaration> {
        val result = mutableListOf<KSClassDeclaration>()
        val seen = mutableSetOf<String>()

        // Post-order walk: a declaration is appended only after its exported super interfaces, so
        // for I : J and J : K the result is [K, J, I]. Supertypes that are not exported interfaces
        // are not descended into.
        fun visitSupersFirst(decl: KSClassDeclaration) {
            for (superRef in decl.superTypes) {
                val superDecl = superRef.resolve().declaration as? KSClassDeclaration ?: continue
                if (superDecl.isInterface() && superDecl.isNapiExportInterface()) {
                    visitSupersFirst(superDecl)
                }
            }
            // The dedup key falls back to the simple name when there is no qualified name. In a
            // diamond, the shared super interface is added once, when its first visit completes.
            val key = decl.qualifiedName?.asString() ?: decl.simpleName.asString()
            if (key !in seen) {
                seen.add(key)
                result.add(decl)
            }
        }

        visitSupersFirst(this)
        return result
    }

    /**
     * Pre-order walk: the class itself comes first, then each exported interface or exported
     * abstract-class supertype in declaration order. Subclass members are therefore seen before
     * inherited ones. Concrete or unexported supertypes end the walk on that branch.
     */
    private fun KSClassDeclaration.collectExportOwners(): List<KSClassDeclaration> {
        val result = mutableListOf<KSClassDeclaration>()
        val seen = mutableSetOf<String>()
        fun visit(decl: KSClassDeclaration) {
            val key = decl.qualifiedName?.asString() ?: decl.simpleName.asString()
            // The seen check comes before recursion, which also stops repeated visits through
            // diamond-shaped hierarchies.
            if (key in seen) return
            seen.add(key)
            result.add(decl)
            for (superRef in decl.superTypes) {
                val superDecl = superRef.resolve().declaration as? KSClassDeclaration ?: continue
                when {
                    superDecl.isInterface() && superDecl.isNapiExportInterface() -> visit(superDecl)
                    superDecl.isAbstractClass() && superDecl.isNapiExportClass() -> visit(superDecl)
                }
            }
        }
        visit(this)
        return result
    }

    private fun KSClassDeclaration.collectMethodsFromOwner(
        abstractMethods: MutableList<BridgeMethodInfo>,
        wrappedObjMethods: MutableList<BridgeMethodInfo>,
        finalWrappedObjMethods: MutableList<BridgeMethodInfo>,
        concreteMethods: MutableList<BridgeMethodInfo>,
        seenMethods: MutableSet<String>
    ) {
        // exportAll comes from the annotation that matches the owner's kind, so each supertype is
        // judged by its own annotation, not by the root class's.
        val exportAll = if (isInterface()) napiExportInterfaceExportAll() else napiExportClassExportAll()
        for (func in getDeclaredFunctions()) {
            if (func.isConstructor() || !func.isExportedMember(this, exportAll) || !func.isPublic()) continue
            if (!KtTypeConvertValidator.validate(func)) continue
            val name = func.simpleName.asString()
            // A name is reserved even when the when below matches no branch. A final concrete
            // method is dropped, yet it still hides a same-named method in a later owner.
            if (name in seenMethods) continue
            seenMethods.add(name)
            val info = func.toBridgeMethodInfo()
            when {
                // Every method declared on an interface owner counts as abstract here, including
                // ones with a default body.
                func.isAbstract || isInterface() -> {
                    abstractMethods.add(info)
                }
                // Only an explicit OPEN modifier is checked. Non-abstract methods without it fall
                // through and are not collected.
                func.modifiers.contains(Modifier.OPEN) -> {
                    // 有默认参数的方法走 finalWrappedObjMethods，其余走 wrappedObjMethods。
                    if (func.dispatchesViaWrappedObjConcrete()) finalWrappedObjMethods.add(info)
                    else wrappedObjMethods.add(info)
                    // Open methods go into concreteMethods and also into exactly one of the two
                    // WrappedObj lists.
                    concreteMethods.add(info)
                }
            }
        }
    }

    /**
     * Example: f(a: Int, b: Int = 0) gives true, and a method with no parameters gives false.
     */
    private fun KSFunctionDeclaration.dispatchesViaWrappedObjConcrete(): Boolean =
        parameters.any { it.hasDefault }

    private fun KSClassDeclaration.collectPropertiesFromOwner(
        abstractProperties: MutableList<BridgePropertyInfo>,
        wrappedObjStorageProperties: MutableList<BridgePropertyInfo>,
        wrappedObjMutableProperties: MutableList<BridgePropertyInfo>,
        seenProperties: MutableSet<String>
    ) {
        // exportAll is chosen by owner kind, as for methods.
        val exportAll = if (isInterface()) napiExportInterfaceExportAll() else napiExportClassExportAll()
        for (prop in getDeclaredProperties()) {
            if (!prop.isExportedProperty(this, exportAll) || !prop.isPublic()) continue
            // Here validation applies to abstract properties as well, unlike the interface
            // collector.
            if (!KtTypeConvertValidator.validate(prop.type.resolve())) continue
            val name = prop.simpleName.asString()
            // Validation precedes the name check, and a property that fits no branch below still
            // reserves its name.
            if (name in seenProperties) continue
            seenProperties.add(name)
            val info = prop.toBridgePropertyInfo()
            when {
                prop.isAbstract() -> abstractProperties.add(info)
                // Abstract is tested first, so only open concrete properties reach these two
                // lists. A var goes to the mutable list and a val to the storage list.
                prop.modifiers.contains(Modifier.OPEN) && prop.isMutable -> wrappedObjMutableProperties.add(info)
                prop.modifiers.contains(Modifier.OPEN) -> wrappedObjStorageProperties.add(info)
            }
        }
    }

    /**
     * Rules in order: the hide annotation wins, the bind annotation exports regardless of
     * exportAll, and otherwise exportAll must be set.
     */
    private fun KSFunctionDeclaration.isExportedMember(
        owner: KSClassDeclaration,
        exportAll: Boolean
    ): Boolean {
        if (isNapiHide()) return false
        if (isNapiMethodBind()) return true
        if (!exportAll) return false
        // Under exportAll, toString, equals and hashCode are never exported, even when overridden.
        return when (simpleName.asString()) {
            "toString", "equals", "hashCode" -> false
            else -> {
                // KSP gives no containing file for declarations read from compiled dependencies,
                // so under exportAll only functions declared in source are exported.
                if (containingFile == null) false
                else true
            }
        }
    }

    private fun KSPropertyDeclaration.isExportedProperty(
        owner: KSClassDeclaration,
        exportAll: Boolean
    ): Boolean {
        // Hide wins over the field annotation. Without either annotation, the property follows
        // exportAll.
        if (isNapiHide()) return false
        return if (isNapiExportField()) true
        else exportAll
    }

    /**
     * Falls back to the simple name for declarations without a qualified name.
     */
    private fun KSClassDeclaration.asBridgeImportType(): String {
        return qualifiedName?.asString() ?: simpleName.asString()
    }

    /**
     * Replaces each type parameter with its erased bound. Example: interface Foo<T, R : Number>
     * yields Foo<kotlin.Any, X>, where X is the erased string that asKtType gives for Number.
     */
    private fun KSClassDeclaration.asBridgeInterfaceSuperType(): String {
        val name = simpleName.asString()
        if (typeParameters.isEmpty()) return name
        val typeArgs = typeParameters.joinToString(", ") { tp -> bridgeInterfaceTypeArgument(tp) }
        return "$name<$typeArgs>"
    }

    private fun bridgeInterfaceTypeArgument(tp: KSTypeParameter): String {
        // Only the first bound that is not Any is used; any further upper bounds are ignored.
        val bound = tp.bounds
            .filterNot { it.isImplicitAnyBound() }
            .firstOrNull()
            ?.let { it.asKtType(emptyList()).bridgeErasedType() }
        return when (bound) {
            // A type parameter with no usable bound, or one whose bound erases to a nullable Any,
            // becomes non-null kotlin.Any.
            null, "kotlin.Any?", "Any?" -> "kotlin.Any"
            else -> bound
        }
    }

    /**
     * Only the declaration name is compared, so both Any and Any? bounds count as implicit.
     */
    private fun KSTypeReference.isImplicitAnyBound(): Boolean =
        resolve().declaration.qualifiedName?.asString() == "kotlin.Any"

    /**
     * Renders the method's type parameter list for an override, such as "<T, R : Bound> " with a
     * trailing space, or an empty string when there are none. Only the first non-Any bound is
     * kept, and a trailing ? is removed from it.
     */
    private fun KSFunctionDeclaration.bridgeTypeParametersDeclaration(): String {
        if (typeParameters.isEmpty()) return ""
        val decls = typeParameters.joinToString(", ") { tp ->
            val name = tp.simpleName.asString()
            val bound = tp.bounds
                .filterNot { it.isImplicitAnyBound() }
                .firstOrNull()
                ?.asKtType(emptyList())
                ?.removeSuffix("?")
            if (bound != null) "$name : $bound" else name
        }
        return "<$decls> "
    }

    /**
     * Each parameter and the return type are rendered twice. The first rendering keeps the
     * method's own type parameter names and maps Any? to Any for the override signature. The
     * second uses an empty name list plus bridgeErasedType for runtime conversion. A missing
     * return type becomes kotlin.Unit in both.
     */
    private fun KSFunctionDeclaration.toBridgeMethodInfo(): BridgeMethodInfo {
        val methodTypeParamNames = typeParameters.map { it.simpleName.asString() }
        return BridgeMethodInfo(
            kotlinName = simpleName.asString(),
            exportName = exportName(),
            typeParametersDeclaration = bridgeTypeParametersDeclaration(),
            parameters = parameters.map { p ->
                BridgeParamInfo(
                    name = p.name?.asString() ?: "p",
                    kotlinType = p.type.asKtType(methodTypeParamNames).bridgeOverrideType(),
                    runtimeKotlinType = p.type.asKtType(emptyList()).bridgeErasedType()
                )
            },
            returnKotlinType = (returnType?.asKtType(methodTypeParamNames) ?: "kotlin.Unit").bridgeOverrideType(),
            returnRuntimeKotlinType = returnType?.asKtType(emptyList())?.bridgeErasedType() ?: "kotlin.Unit",
            isAbstract = isAbstract,
            isSuspend = modifiers.contains(Modifier.SUSPEND)
        )
    }

    /**
     * Both type fields hold the same erased string. exportMutable comes from the field annotation
     * and is independent of whether the property is a var.
     */
    private fun KSPropertyDeclaration.toBridgePropertyInfo(): BridgePropertyInfo = BridgePropertyInfo(
        kotlinName = simpleName.asString(),
        exportName = exportName(),
        kotlinType = type.asKtType(emptyList()).bridgeErasedType(),
        runtimeKotlinType = type.asKtType(emptyList()).bridgeErasedType(),
        isAbstract = isAbstract(),
        isMutable = isMutable,
        exportMutable = napiExportFieldMutable()
    )

    /** Normalizes whitespace, strips `in`/`out` variance and rewrites `Any`/`Any?` type arguments to `kotlin.Any`. */
    private fun String.bridgeErasedType(): String {
        // Example: "kotlin.collections.List< out Any? >" collapses to "kotlin.collections.List<out
        // Any?>" and loses the variance to give "kotlin.collections.List<Any?>". The <Any?> rule
        // then yields "kotlin.collections.List<kotlin.Any>".
        val trimmed = trim()
            .replace(Regex("\\s+"), " ")
            .replace(Regex("<\\s+"), "<")
            .replace(Regex("\\s+>"), ">")
        val variance = trimmed.replace(Regex("\\b(in|out)\\s+"), "")
        val withoutNullable = variance.removeSuffix("?")
        // A bare Any keeps its own nullability. Inside angle brackets, Any? is forced non-null
        // only when it directly follows "<", so in Map<String, Any?> the ", Any?>" part keeps its
        // ?.
        return when {
            withoutNullable == "Any" || withoutNullable == "kotlin.Any" ->
                if (variance.endsWith("?")) "kotlin.Any?" else "kotlin.Any"
            else -> variance
                .replace(Regex("<kotlin\\.Any\\?>"), "<kotlin.Any>")
                .replace(Regex("<Any\\?>"), "<kotlin.Any>")
                .replace(Regex("<Any>"), "<kotlin.Any>")
                .replace(
                    Regex("kotlin\\.collections\\.List<kotlin\\.Any\\?>"),
                    "kotlin.collections.List<kotlin.Any>",
                )
        }
    }

    /** Erases the type and maps `kotlin.Any?` to `kotlin.Any`. */
    private fun String.bridgeOverrideType(): String {
        val erased = bridgeErasedType()
        // Example: "Any?" erases to "kotlin.Any?" and then becomes "kotlin.Any", while
        // "kotlin.String?" stays nullable.
        return if (erased == "kotlin.Any?") "kotlin.Any" else erased
    }

    /**
     * Example: a constructor (id: String) with exported properties userId: String (export name
     * uid) and count: Int gets arkReadName uid through the same-type rule. A second exported
     * String property removes that unique match. With more than one property the last rule cannot
     * apply either, so id is returned unchanged.
     */
    private fun KSClassDeclaration.enrichCtorParamsWithArkNames(
        ctorParams: List<BridgeParamInfo>
    ): List<BridgeParamInfo> {
        // Only properties declared on this class are consulted, judged with the class's exportAll
        // flag.
        val exportAll = napiExportClassExportAll()
        val exportedProps = getDeclaredProperties()
            .filter { it.isExportedProperty(this, exportAll) && it.isPublic() }
            .map { it.toBridgePropertyInfo() }
            .toList()
        return ctorParams.map { param ->
            val byKotlin = exportedProps.find { it.kotlinName == param.name }
            if (byKotlin != null) {
                param.copy(arkReadName = byKotlin.exportName)
            } else {
                // Types compare after dropping one trailing ?, so String? matches String. Property
                // types are erased strings, while parameter types come from plain asKtType.
                val sameType = exportedProps.filter {
                    it.kotlinType.removeSuffix("?") == param.kotlinType.removeSuffix("?")
                }
                if (sameType.size == 1 && sameType[0].kotlinName != param.name) {
                    param.copy(arkReadName = sameType[0].exportName)
                } else if (ctorParams.size == 1 && exportedProps.size == 1 && exportedProps[0].kotlinName != param.name) {
                    param.copy(arkReadName = exportedProps[0].exportName)
                } else {
                    param
                }
            }
        }
    }

}
