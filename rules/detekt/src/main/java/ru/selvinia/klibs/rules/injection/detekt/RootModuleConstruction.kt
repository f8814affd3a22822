/*
 * Reports constructor calls made inside any class named RootModule, as a detekt rule. visitClass
 * gathers every call whose callee starts with an uppercase letter, treats it as a construction,
 * and reports each one that isAllowed rejects. isAllowed splits the call's dotted receiver with
 * callChain and accepts Lifecycle names or Lifecycle.Lambda. Otherwise it asks packageOf for the
 * callee's package and accepts it when that package has a di segment.
 */
package ru.selvinia.klibs.rules.injection.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * `RootModule` only builds the root DI modules and lists their lifecycles. Constructing anything
 * else there is reported: the owning DI module should create the instance and be passed into
 * `RootModule`.
 *
 * Allowed exceptions are constructor calls on a `*Lifecycle`, on `Lifecycle.Lambda`, and on
 * classes from a package with a `di` segment.
 */
internal class RootModuleConstruction(config: Config) : Rule(config, DESCRIPTION) {
    /**
     * Builds the dotted path to the callee, so `Lifecycle.Lambda {}` gives ["Lifecycle",
     * "Lambda"]. A call that is not the selector of its dot expression yields only its own callee
     * name.
     */
    private fun callChain(call: KtCallExpression): List<String> {
        val callee = call.calleeExpression?.text.orEmpty()
        val qualified = call.parent as? KtDotQualifiedExpression ?: return listOf(callee)
        if (qualified.selectorExpression != call) return listOf(callee)
        return qualified.receiverExpression.text.split('.') + callee
    }

    /**
     * Leading lowercase segments count as an explicit package, so `foo.di.Bar()` gives ["foo",
     * "di"]. Otherwise the package comes from the import whose short name matches the first
     * segment, or from the file's own package.
     */
    private fun packageOf(call: KtCallExpression, chain: List<String>): List<String> {
        val qualifiedPackage = chain.takeWhile { it.first().isLowerCase() }
        if (qualifiedPackage.isNotEmpty()) return qualifiedPackage

        val file = call.containingKtFile
        val directive = file.importDirectives.firstOrNull { it.importedName?.asString() == chain.first() }
        val packageName = directive?.importedFqName?.parent() ?: file.packageFqName
        return packageName.pathSegments().map(Name::asString)
    }

    private fun isAllowed(call: KtCallExpression): Boolean {
        val chain = callChain(call)
        val name = chain.last()
        if (name.endsWith(LIFECYCLE)) return true
        if (name == LAMBDA && chain.dropLast(1).lastOrNull() == LIFECYCLE) return true
        // The match is on whole segments, so `a.di.b` counts and `a.dix` does not.
        return DI_SEGMENT in packageOf(call, chain)
    }

    override fun visitClass(klass: KtClass) {
        super.visitClass(klass)
        if (klass.name != ROOT_MODULE) return

        // An uppercase first letter is the only test for a constructor, so functions with
        // uppercase names are checked as well.
        klass.collectDescendantsOfType<KtCallExpression>()
            .filter { it.calleeExpression?.text?.firstOrNull()?.isUpperCase() == true }
            .filterNot(::isAllowed)
            .forEach { call ->
                val message = "RootModule constructs '${call.calleeExpression?.text}': construct it in the " +
                    "DI module that owns it and pass that module; RootModule only builds the root DI modules."
                report(Finding(Entity.from(call), message))
            }
    }

    private companion object {
        const val ROOT_MODULE = "RootModule"
        const val LIFECYCLE = "Lifecycle"
        const val LAMBDA = "Lambda"
        const val DI_SEGMENT = "di"
        const val DESCRIPTION = "RootModule only builds the root DI modules and lists their lifecycles."
    }
}
