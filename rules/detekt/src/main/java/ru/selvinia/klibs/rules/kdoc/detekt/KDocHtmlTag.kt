package ru.selvinia.klibs.rules.kdoc.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtDeclaration

/**
 * KDoc is Markdown, and inline Javadoc HTML is not. Tags like `<p>` `<code>`
 * `<a href>` are reported, except inside inline code spans and fenced code
 * blocks.
 */
class KDocHtmlTag(config: Config) : Rule(config, DESCRIPTION) {

    private fun findTags(text: String): List<String> {
        // Fenced blocks are removed whole before inline spans, so the inline pattern never pairs a
        // backtick of a ``` fence with a backtick elsewhere.
        val prose = INLINE_CODE
            .replace(FENCED_CODE.replace(text, ""), "")
        // The \b after the name keeps <param> or <bold> from matching as <p> or <b>.
        return HTML_TAG
            .findAll(prose)
            .map { it.value }
            .distinct()
            .toList()
    }

    override fun visitDeclaration(dcl: KtDeclaration) {
        super.visitDeclaration(dcl)

        val docComment = dcl.docComment ?: return
        val tags = findTags(docComment.text)
        if (tags.isEmpty()) return

        report(
            Finding(
                Entity.from(docComment),
                "Replace ${tags.joinToString()} with Markdown and [ClassName] links.",
            ),
        )
    }

    private companion object {
        /**
         * Lazy, so two fences never merge with the prose between them; DOT_MATCHES_ALL lets a
         * fence span lines.
         */
        val FENCED_CODE = Regex("```.*?```", RegexOption.DOT_MATCHES_ALL)
        val INLINE_CODE = Regex("`[^`]*`")

        // `<` followed by a known tag, not by any identifier: generic type
        // parameters in prose (List<String>, List<B>) must never trip this rule, so the
        // one-letter tags match in lower case only.
        val HTML_TAG = Regex(
            "</?((?-i:p|b|i)|br|code|pre|em|strong|tt|ul|ol|li|h[1-6]|blockquote|table|tr|td|th)\\b[^>]*>" +
                "|<a\\s+href[^>]*>",
            RegexOption.IGNORE_CASE,
        )

        const val DESCRIPTION = "KDoc uses Markdown, never Javadoc HTML tags."
    }
}
