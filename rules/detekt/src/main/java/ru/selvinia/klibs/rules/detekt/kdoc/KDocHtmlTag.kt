package ru.selvinia.klibs.rules.detekt.kdoc

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtDeclaration
import kotlin.jvm.JvmField

/**
 * KDoc uses Markdown, never Javadoc HTML tags.
 *
 * Cases:
 * - `<p>` separates KDoc paragraphs (`Paragraphs are separated with a blank KDoc line.`).
 * - `<code>Foo</code>` should be `` `Foo` `` in Markdown.
 * - `<b>` / `<i>` should be `**bold**` / `*italic*`.
 * - `<a href="X">text</a>` should be `[text](X)`.
 * - `<ul>` / `<li>` list tags should be Markdown lists.
 * - `<table>`, `<br>`, `<blockquote>` should be Markdown equivalents.
 *
 * Generic types, escaped generics (`Map&lt;K, V&gt;`), comparators (`a &lt; b`),
 * and inline email autolinks (`<user@host>`) are left alone.
 * Only a fixed list of standard HTML/Javadoc tags is flagged, so email
 * autolinks and other prose `<x>` patterns are not false-flagged.
 */
class KDocHtmlTag(config: Config) :
    Rule(config, DESCRIPTION) {

    /**
     * The base visit runs first so nested declarations are still checked. Each doc comment gets at
     * most one finding, which lists every distinct tag found in it.
     */
    override fun visitDeclaration(dcl: KtDeclaration) {
        super.visitDeclaration(dcl)
        val docComment = dcl.docComment ?: return
        val found = findTags(docComment.text)
        if (found.isEmpty()) return
        report(
            Finding(
                Entity.from(docComment),
                "Replace ${found.joinToString()} with Markdown and [ClassName] links.",
            ),
        )
    }

    private fun findTags(text: String): List<String> {
        // Skip fenced blocks and inline code; flag <a href>, <table>, etc. anywhere in prose.
        val stripped = FENCED_CODE.replace(text, "")
        // Fenced blocks must be removed before inline code. Otherwise a fence's backticks would
        // pair up as inline spans and leave the block body behind as prose.
        val prose = INLINE_CODE.replace(stripped, "")
        // `\b` after the tag name keeps `<pre>` or `<param>` from matching as `<p>`. IGNORE_CASE
        // means `<BR>` and `<br>` are both flagged, but as separate entries; the one-letter tags
        // match in lower case only, so a type parameter as in `List<B>` is left alone.
        return HTML_TAG.findAll(prose)
            .map { it.value }
            .distinct()
            .toList()
    }

    private companion object {
        const val DESCRIPTION = "KDoc uses Markdown, never Javadoc HTML tags."

        /**
         * The lazy `.*?` with DOT_MATCHES_ALL pairs each opening fence with the nearest closing
         * one across lines. An unclosed fence is left in the text.
         */
        @JvmField
        val FENCED_CODE = Regex("```.*?```", RegexOption.DOT_MATCHES_ALL)

        @JvmField
        val INLINE_CODE = Regex("`[^`]*`")

        // Only the standard/Javadoc HTML tags that need a Markdown replacement.
        // Arbitrary `<identifier ...>` (emails, generics) is intentionally not matched.
        @JvmField
        val HTML_TAG = Regex(
            "</?((?-i:p|b|i)|br|code|pre|em|strong|tt|ul|ol|li|h[1-6]|blockquote|table|tr|td|th)\\b[^>]*>" +
                "|<a\\s+href[^>]*>",
            RegexOption.IGNORE_CASE,
        )
    }
}
