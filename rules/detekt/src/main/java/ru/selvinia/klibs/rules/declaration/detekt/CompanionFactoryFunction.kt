package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject

/**
 * A factory is not a companion member — it is a top-level `create<Aggregate>()` in `util`. Reported: a
 * named function inside a companion object whose name starts with `create`.
 */
class CompanionFactoryFunction(config: Config) : Rule(config, DESCRIPTION) {

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        // Only a function declared directly in the object body counts. A function in a class
        // nested inside the companion has that class as its container.
        val companion = function.containingClassOrObject as? KtObjectDeclaration ?: return
        // Functions in named objects are not reported.
        if (!companion.isCompanion()) return
        val name = function.name.orEmpty()
        // A case-sensitive prefix test: `create`, `createPlayer` and `createdAt` match, while
        // `Create` does not.
        if (!name.startsWith(CREATE_PREFIX)) return
        report(
            Finding(
                Entity.atName(function),
                "Move the factory '$name' out of the companion object: write a top-level create<Aggregate>() " +
                    "in util returning Result, never a companion factory.",
            ),
        )
    }

    private companion object {
        const val CREATE_PREFIX = "create"
        const val DESCRIPTION =
            "A factory is a top-level create<Aggregate>() in util, never a companion function."
    }
}
