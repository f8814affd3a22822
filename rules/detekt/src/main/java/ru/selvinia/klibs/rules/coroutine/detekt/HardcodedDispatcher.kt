/*
 * Reports references to the configured dispatcher names that resolve to properties of
 * kotlinx.coroutines.Dispatchers. The visitor runs cheap syntactic filters first: the name must be
 * in the list, not inside an import, not in a test file, not in a package with a "di" segment, and
 * not inside an override property. Only a reference that passes all of them is resolved through
 * the Analysis API. Each reference that matches yields one finding, placed on the reference
 * itself.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import dev.detekt.api.config
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.symbols.KaPropertySymbol
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPropertyAccessor
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.psiUtil.getStrictParentOfType
import ru.selvinia.klibs.rules.detekt.util.isTestSource

/**
 * Сообщает о прямых ссылках на диспетчеры из `kotlinx.coroutines.Dispatchers` вне тестов,
 * пакетов `di` и override-свойств.
 */
class HardcodedDispatcher(config: Config) : Rule(config, DESCRIPTION), RequiresAnalysisApi {

    /**
     * Only these simple names are considered, so a dispatcher such as Main is ignored unless it is
     * added here in the rule's configuration.
     */
    private val dispatcherNames by config(listOf("IO", "Default", "Unconfined"))

    private fun isKotlinxDispatcher(expression: KtNameReferenceExpression): Boolean {
        // Resolves the reference to a property symbol and keeps its callable id; an unresolved
        // reference or a non-property symbol gives null and is never reported.
        val symbolId = analyze(expression) {
            expression.mainReference
                .resolveToSymbol()
                ?.let { it as? KaPropertySymbol }
                ?.callableId
        }
        // The match is by package and owning class only, so Dispatchers.IO (package
        // kotlinx.coroutines, class Dispatchers) passes, while a same-named property elsewhere
        // does not.
        return symbolId != null &&
            symbolId.packageName.asString() == COROUTINES_PACKAGE &&
            symbolId.className?.asString() == DISPATCHERS
    }

    private fun isProvider(expression: KtNameReferenceExpression): Boolean {
        // Inside a getter or setter, the accessor's owning property is checked; otherwise the
        // nearest enclosing property is used, so both `override val io get() = Dispatchers.IO` and
        // `override val io = Dispatchers.IO` are exempt.
        val enclosing = expression.getStrictParentOfType<KtPropertyAccessor>()?.property
            ?: expression.getStrictParentOfType<KtProperty>()

        return enclosing?.hasModifier(KtTokens.OVERRIDE_KEYWORD) == true
    }

    private fun isInDi(expression: KtNameReferenceExpression): Boolean {
        // Any whole segment equal to "di" counts: com.app.di and com.app.di.modules are skipped,
        // but com.app.dim is not.
        return expression.containingKtFile.packageFqName.pathSegments().any { it.asString() == DI_SEGMENT }
    }

    override fun visitReferenceExpression(expression: KtReferenceExpression) {
        super.visitReferenceExpression(expression)
        val reference = expression as? KtNameReferenceExpression ?: return
        val name = reference.getReferencedName()
        if (name !in dispatcherNames) return
        // Names in import directives would otherwise resolve to the same property and be reported
        // on top of every use.
        if (reference.getStrictParentOfType<KtImportDirective>() != null) return

        if (reference.containingKtFile.isTestSource()) return
        if (isInDi(reference)) return
        if (isProvider(reference)) return
        // Resolution runs last, so the Analysis API is used only for references that passed every
        // syntactic check.
        if (!isKotlinxDispatcher(reference)) return

        report(
            Finding(
                Entity.from(reference),
                "Take the $name dispatcher from the injected dispatchers instead of Dispatchers.$name: " +
                    "a class gets its dispatchers through the constructor, so a test can replace them."
            )
        )
    }

    private companion object {
        const val COROUTINES_PACKAGE: String = "kotlinx.coroutines"
        const val DISPATCHERS: String = "Dispatchers"
        const val DI_SEGMENT: String = "di"

        const val DESCRIPTION: String = "A class takes its dispatchers through the constructor, never from Dispatchers."
    }
}
