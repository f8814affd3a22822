/*
 * Reports functions whose name begins with a weak verb. visitNamedFunction drops unnamed and
 * exempt functions, and findMessage turns the first word into a message. A non-null message
 * becomes a finding at the function's name. The checks share only the companion's constant tables.
 */
package ru.selvinia.klibs.rules.naming.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject
import kotlin.text.Regex

/**
 * A function is named with a verb from the verb table, never get, map, make, do, handle or process.
 *
 * The first word of the name, split at capital letters and underscores, is checked.
 *
 * Exemptions: an override, an operator function, a name starting with `provide`, a `@Composable`, a `@Test`, and `getState` on a ViewModel.
 */
class FunctionVerb(config: Config) : Rule(config, DESCRIPTION) {
    /**
     * Any one modifier, prefix or annotation is enough, and an exempt function is never split or
     * checked.
     */
    private fun isExempt(function: KtNamedFunction, name: String): Boolean {
        return function.hasModifier(KtTokens.OVERRIDE_KEYWORD) ||
            function.hasModifier(KtTokens.OPERATOR_KEYWORD) ||
            name.startsWith(PROVIDE_PREFIX) ||
            EXEMPT_ANNOTATIONS.any { function.hasAnnotation(it) }
    }

    /**
     * Only the exact name getState counts, and only in a class or object whose name ends in
     * ViewModel. A top-level function has an empty owner, which never ends with the suffix.
     */
    private fun isViewModelState(function: KtNamedFunction, name: String): Boolean {
        val owner = function.containingClassOrObject?.name.orEmpty()
        return name == GET_STATE && owner.endsWith(VIEW_MODEL_SUFFIX)
    }

    private fun findMessage(function: KtNamedFunction, name: String): String? {
        // Splitting before each capital and at underscores turns getUser into get and User. Empty
        // pieces are skipped, so a leading underscore does not leave an empty verb, and
        // Handle_click yields handle.
        val verb = WORD_START.split(name)
            .firstOrNull { it.isNotEmpty() }
            ?.lowercase()
            ?: return null
        return when {
            // get is tested before the table, so getState on a ViewModel falls through to the next
            // branch and gets no message, since get is not in FORBIDDEN_WORDS.
            verb == GET && !isViewModelState(function, name) ->
                "Name '$name' with a verb that says what happens instead of 'get': " +
                    "find, load, resolve, build, compute or a val."
            verb in FORBIDDEN_WORDS ->
                "Name '$name' without '$verb': use a verb that says what happens, " +
                    "such as to<Type>, on<Event>, build, update or save."
            else -> null
        }
    }

    override fun visitNamedFunction(function: KtNamedFunction) {
        super.visitNamedFunction(function)
        val name = function.name ?: return
        if (isExempt(function, name)) return

        val message = findMessage(function, name) ?: return
        report(Finding(Entity.atName(function), message))
    }

    private companion object {
        const val DESCRIPTION = "A function is named with a verb from the verb table, " +
            "never get, map, make, do, handle or process."
        const val GET = "get"
        const val GET_STATE = "${GET}State"
        const val VIEW_MODEL_SUFFIX = "ViewModel"
        const val PROVIDE_PREFIX = "provide"

        /**
         * The lookahead is zero-width, so each capital stays in the word that follows.
         */
        @JvmField
        val WORD_START = Regex("(?=[A-Z])|_")

        @JvmField
        val FORBIDDEN_WORDS = setOf("map", "make", "do", "handle", "process")

        @JvmField
        val EXEMPT_ANNOTATIONS = listOf("Composable", "Test")
    }
}
