/*
 * A detekt rule, run through the Kotlin Analysis API, that checks how module classes handle
 * lifecycles. A class counts as a module when its own name or a direct supertype's name ends in
 * "Module" and it is not itself a configured lifecycle type. Checks run only when the file
 * explicitly imports a configured lifecycle type, or when a property construction that
 * ownedConstructionOrNull returns has a lifecycle property. Three visitors report on these
 * modules: managing a `lifecycle` reached from a constructor parameter, starting resources or a
 * launch without declaring `lifecycle`, and declaring hook-named functions. Each helper opens its
 * own analyze session on the element it inspects.
 */
package ru.selvinia.klibs.rules.injection.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import dev.detekt.api.config
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.resolution.singleFunctionCallOrNull
import org.jetbrains.kotlin.analysis.api.resolution.symbol
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaPropertySymbol
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.analysis.api.types.symbol
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject
import org.jetbrains.kotlin.psi.psiUtil.getStrictParentOfType
import ru.selvinia.klibs.rules.detekt.util.ownedConstructionOrNull

class DiModuleLifecycle(config: Config) : Rule(config, DESCRIPTION), RequiresAnalysisApi {

    /**
     * Fully qualified names of top-level lifecycle classes, read from rule config, with
     * LIFECYCLE_TYPES as the default.
     */
    private val lifecycleTypes by config(LIFECYCLE_TYPES)

    // Whether this type is one of the configured lifecycle types or a subtype of one
    private fun KaType.isModuleLifecycle(element: KtClassOrObject): Boolean = analyze(element) {
        // Each name becomes a top-level ClassId, and a type matches if it is a subtype of any one
        // of them; an empty list yields false.
        lifecycleTypes.any { name ->
            this@isModuleLifecycle.isSubtypeOf(ClassId.topLevel(FqName(name)))
        }
    }

    // A module is named *Module or has a *Module supertype, but is not itself a lifecycle
    private fun isModule(module: KtClassOrObject) = analyze(module) {
        val symbol = module.classSymbol ?: return@analyze false
        // Lifecycle implementations are excluded even when they are named like modules.
        if (symbol.defaultType.isModuleLifecycle(module)) return@analyze false
        // Anonymous objects have no name, so only a supertype can make them modules.
        val namedModule = module.name?.endsWith(MODULE_SUFFIX) ?: false
        // Only direct supertypes are inspected: Foo : CoreModule qualifies, but Foo : Bar, where
        // Bar : CoreModule, does not unless Foo's own name ends in Module.
        val implementsModule = symbol.superTypes.any { type ->
            type.symbol?.name?.asString()?.endsWith(MODULE_SUFFIX) ?: false
        }
        namedModule || implementsModule
    }

    /**
     * True when the constructed class has a member property named lifecycle whose type is a
     * configured lifecycle type. The module only supplies the analysis context. Non-class types
     * such as type parameters yield false.
     */
    private fun hasLifecycleProperty(call: KtCallExpression, module: KtClassOrObject): Boolean = analyze(call) {
        val type = call.expressionType ?: return@analyze false
        (type.symbol as? KaClassSymbol)?.memberScope?.callables
            .orEmpty()
            .filterIsInstance<KaPropertySymbol>()
            .any { symbol ->
                symbol.name.asString() == LIFECYCLE && symbol.returnType.isModuleLifecycle(module)
            }
    }

    // The convention applies if a lifecycle type is imported or an owned property exposes a lifecycle
    private fun usesLifecycleConvention(module: KtClassOrObject): Boolean {
        val imported = module.containingKtFile.importDirectives.mapNotNull { it.importedFqName }
        val importedLifecycleType = analyze(module) {
            lifecycleTypes.any { name ->
                val fqName = FqName(name)
                // A star import reports the package as its imported name, so only an explicit
                // import of the class matches. The class must also resolve on the classpath.
                imported.contains(fqName) && findClass(ClassId.topLevel(fqName)) != null
            }
        }
        if (importedLifecycleType) return true
        // Fallback: any owned construction whose type exposes a lifecycle property.
        return module.declarations
            .filterIsInstance<KtProperty>()
            .mapNotNull { it.ownedConstructionOrNull() }
            .any { call -> hasLifecycleProperty(call, module) }
    }

    /**
     * A construction is a resource if its type exposes a lifecycle property or is a Java or Kotlin
     * AutoCloseable.
     */
    private fun isLifecycleResource(call: KtCallExpression): Boolean = analyze(call) {
        val type = call.expressionType ?: return@analyze false
        val module = call.getStrictParentOfType<KtClassOrObject>() ?: return@analyze false
        if (hasLifecycleProperty(call, module)) return@analyze true
        val javaCloseable = type.isSubtypeOf(ClassId.topLevel(FqName("java.lang.AutoCloseable")))
        val kotlinCloseable = type.isSubtypeOf(ClassId.topLevel(FqName("kotlin.AutoCloseable")))
        javaCloseable || kotlinCloseable
    }

    // Name of the first owned resource or coroutine launch that the module starts
    private fun findStartedName(module: KtClassOrObject): String? {
        // Owned constructions are checked in declaration order, and the first resource found wins
        // over any coroutine launch.
        val resource = module.declarations
            .filterIsInstance<KtProperty>()
            .mapNotNull { it.ownedConstructionOrNull() }
            .firstOrNull(::isLifecycleResource)
        // The callee text is reported, so `val conn = Connection(url)` gives "Connection".
        if (resource != null) return resource.calleeExpression?.text

        // Only calls whose nearest enclosing class is this module count, so launches in nested
        // classes are skipped, while those in init blocks or member functions are found.
        // `scope.launch { }` resolves to kotlinx.coroutines.launch and reports "launch".
        val coroutine = module.collectDescendantsOfType<KtCallExpression>().firstOrNull { call ->
            call.getStrictParentOfType<KtClassOrObject>() == module &&
                analyze(call) {
                    call.resolveToCall()
                        ?.singleFunctionCallOrNull()
                        ?.symbol
                        ?.callableId
                        ?.asSingleFqName()
                        ?.asString() == "kotlinx.coroutines.launch"
                }
        }

        return coroutine?.calleeExpression?.text
    }

    // Follows property initializers back to a constructor parameter of the module; seen guards against cycles
    private fun isBorrowed(
        expression: KtExpression,
        module: KtClassOrObject,
        seen: Set<KtProperty>
    ): Boolean {
        // Only a plain name, or the name after the last dot, is followed; calls and other
        // expressions count as not borrowed.
        val reference = when (expression) {
            is KtNameReferenceExpression -> expression
            is KtDotQualifiedExpression -> expression.selectorExpression as? KtNameReferenceExpression
            else -> null
        } ?: return false
        val element = analyze(reference) {
            reference.mainReference.resolveToSymbol()?.psi
        }
        return when (element) {
            is KtParameter -> element.containingClassOrObject == module
            is KtProperty -> {
                // Example: in FooModule(db: DbModule), `val inner = db` then
                // `inner.lifecycle.enable()` resolves inner to its property, whose initializer db
                // resolves to the module's parameter, so it is borrowed.
                element !in seen && element.initializer?.let { initializer ->
                    isBorrowed(initializer, module, seen + element)
                } ?: false
            }
            else -> false
        }
    }

    override fun visitDotQualifiedExpression(expression: KtDotQualifiedExpression) {
        super.visitDotQualifiedExpression(expression)
        // The super call comes first so nested expressions are still visited when this one is
        // skipped.
        if ((expression.selectorExpression as? KtNameReferenceExpression)?.getReferencedName() != LIFECYCLE) return

        // The module is the nearest enclosing class, so a nested class is judged on its own.
        val module = expression.getStrictParentOfType<KtClassOrObject>() ?: return
        if (!isModule(module) || !usesLifecycleConvention(module)) return
        val actualLifecycle = analyze(expression) { expression.expressionType?.isModuleLifecycle(module) ?: false }
        if (!actualLifecycle) return

        // Managing means either re-exposing it inside a property named lifecycle, as in `val
        // lifecycle = db.lifecycle`, or calling a hook on it directly, as in
        // `db.lifecycle.enable()`, where the parent dotted expression has selector enable().
        val managesLifecycle = expression.getStrictParentOfType<KtProperty>()?.name == LIFECYCLE ||
            (expression.parent as? KtDotQualifiedExpression)?.selectorExpression
                ?.let { it as? KtCallExpression }
                ?.calleeExpression?.text in LIFECYCLE_NAMES
        if (!managesLifecycle) return
        // The receiver is whatever precedes `.lifecycle`; `this.lifecycle` is not a name reference
        // and so never reports.
        if (!isBorrowed(expression.receiverExpression, module, emptySet())) return

        report(
            Finding(
                Entity.from(expression),
                "Do not manage '${expression.text}' in ${module.name}: it belongs to an " +
                    "injected module; only the module that constructs it manages its lifecycle."
            )
        )
    }

    override fun visitClassOrObject(classOrObject: KtClassOrObject) {
        super.visitClassOrObject(classOrObject)
        // Unnamed objects are skipped because the message needs the class name.
        val name = classOrObject.name ?: return
        if (!isModule(classOrObject) || !usesLifecycleConvention(classOrObject)) return
        // Only properties declared in the class body are looked at.
        val hasLifecycle = classOrObject.declarations
            .filterIsInstance<KtProperty>()
            .any { property -> property.name == LIFECYCLE }
        if (hasLifecycle) return
        // Nothing is reported when the module starts neither a resource nor a launch.
        val started = findStartedName(classOrObject) ?: return
        report(
            Finding(
                Entity.atName(classOrObject),
                "Expose val $LIFECYCLE: Lifecycle from $name: it starts $started, and the parent module starts and stops it through that lifecycle."
            )
        )
    }

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        val owner = function.containingClassOrObject ?: return
        // Any member function with a hook name is reported, whatever its parameters or override
        // status.
        if (isModule(owner) && usesLifecycleConvention(owner) && function.name in LIFECYCLE_NAMES) {
            report(
                Finding(
                    Entity.atName(function),
                    "Remove '${function.name}' from ${owner.name}: expose val $LIFECYCLE: Lifecycle " +
                        "and let the parent module collect it."
                )
            )
        }
    }

    private companion object {
        const val MODULE_SUFFIX = "Module"
        const val LIFECYCLE = "lifecycle"

        @JvmField
        val LIFECYCLE_TYPES = listOf(
            "ru.selvinia.astralibs.lifecycle.Lifecycle",
            "ru.selvinia.astralibs.lifecycle.api.Lifecycle"
        )

        /**
         * These names serve twice: as calls that count as managing a lifecycle, and as function
         * names forbidden on modules.
         */
        @JvmField
        val LIFECYCLE_NAMES = setOf("enable", "disable", "reload", "onEnable", "onDisable", "onReload")
        const val DESCRIPTION = "Modules using the lifecycle convention expose owned lifecycles, not borrowed ones."
    }
}
