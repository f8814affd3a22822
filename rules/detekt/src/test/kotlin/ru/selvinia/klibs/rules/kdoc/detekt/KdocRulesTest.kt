/*
 * Feeds KDoc snippets to the KDoc rules. Each test pairs a comment that must be reported with one
 * that must pass, and expects the listed messages in order.
 */
package ru.selvinia.klibs.rules.kdoc.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class KdocRulesTest {

    @Test
    fun kDocFiller() {
        val findings = KDocFiller(Config.empty).messages(
            """
            /**
             * This method is responsible for loading. One. Two. Three. Four.
             *
             * @param userId the user id
             * @return the string
             */
            fun load(userId: String): String = userId

            /**
             * Loads the cached name.
             *
             * @param userId must not be blank
             * @return null when evicted
             */
            fun find(userId: String): String? = null
            """,
        )
        // load's KDoc gives all four messages. Its summary has five sentences ("...loading.",
        // "One.", "Two.", "Three.", "Four."), one over the limit of 4. find's KDoc, whose tags
        // state constraints and an edge case, gives none.
        assertEquals(
            listOf(
                "Delete the filler 'This method is responsible for': say what the signature cannot, or write no KDoc.",
                "Delete the @return that restates the type, or say what is returned in the edge cases.",
                "Delete '@param userId' that repeats the name, or describe its meaning and constraints.",
                "Shorten the summary to at most 4 sentences: a longer one is a sign the declaration does too much.",
            ),
            findings,
        )
    }

    @Test
    fun kDocHtmlTag() {
        val findings = KDocHtmlTag(Config.empty).messages(
            """
            /**
             * Loads <p>the <code>user</code>, keeps `<b>` and List<String>.
             *
             * ```
             * <br>
             * ```
             */
            fun load() {}

            /** Loads `<i>` as a List<String>. */
            fun find() {}
            """,
        )
        // One message lists each prose tag once, in order of appearance. The tag inside backticks,
        // the fenced block, the generic List<String> and the whole KDoc of find are not reported.
        assertEquals(listOf("Replace <p>, <code>, </code> with Markdown and [ClassName] links."), findings)
    }
}
