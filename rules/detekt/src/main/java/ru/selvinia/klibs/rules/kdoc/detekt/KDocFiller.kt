package ru.selvinia.klibs.rules.kdoc.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import java.util.Locale
import org.jetbrains.kotlin.kdoc.psi.api.KDoc
import org.jetbrains.kotlin.kdoc.psi.impl.KDocTag
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType
import ru.selvinia.klibs.rules.detekt.util.isCoveredBy
import ru.selvinia.klibs.rules.detekt.util.nameWordsOf
import ru.selvinia.klibs.rules.detekt.util.wordsOf

/**
 * A KDoc that restates its signature adds no information: a reader could
 * derive the same text from the declaration itself, so the comment is pure
 * noise to maintain.
 *
 * Flagged: filler phrases ("This method is responsible for"); an `@return`
 * that repeats the return type; a `@param` that repeats the parameter name;
 * and summaries of more than [MAX_SENTENCES] sentences, which usually mean
 * the declaration does too much rather than that the reader needs telling.
 */
class KDocFiller(config: Config) : Rule(config, DESCRIPTION) {

    /**
     * Lowercase with the root locale, one space per whitespace run, then one trailing period and
     * one leading article are dropped: "  The Returned   value. " becomes "returned value".
     */
    private fun normalize(text: String): String {
        val collapsed = WHITESPACE
            .replace(text.lowercase(Locale.ROOT), " ")
            .trim()
            .removeSuffix(".")
        return collapsed
            .removePrefix("the ")
            .removePrefix("a ")
            .removePrefix("an ")
    }

    private fun restatesReturnType(tag: KDocTag, kdoc: KDoc): Boolean {
        // This check comes before the owner check, so a bare @return is flagged on any owner, not
        // only on a named function.
        if (normalize(tag.getContent()) in EMPTY_RETURNS) return true

        val function = kdoc.owner as? KtNamedFunction ?: return false
        // A function with no written return type, such as an expression body, has nothing to
        // compare against and is not flagged.
        val type = function.typeReference?.text ?: return false
        // Generic carrier words are dropped from the subject before it is
        // compared with the words of the return type.
        val subject = wordsOf(tag.getContent()).filterNot { it in GENERIC_RETURN_WORDS }
        return isCoveredBy(subject, nameWordsOf(type))
    }

    private fun findReturnMessages(kdoc: KDoc): List<String> = kdoc
        .getDefaultSection()
        .findTagsByName(RETURN_TAG)
        .filter { restatesReturnType(it, kdoc) }
        .map { "Delete the @return that restates the type, or say what is returned in the edge cases." }

    private fun repeatsName(tag: KDocTag, name: String): Boolean =
        isCoveredBy(wordsOf(tag.getContent()), nameWordsOf(name))

    private fun findParamMessages(kdoc: KDoc): List<String> = kdoc
        .getDefaultSection()
        .findTagsByName(PARAM_TAG)
        .mapNotNull { tag ->
            val name = tag.getSubjectName() ?: return@mapNotNull null
            if (!repeatsName(tag, name)) return@mapNotNull null
            "Delete '@param $name' that repeats the name, or describe its meaning and constraints."
        }

    private fun findSummaryMessage(kdoc: KDoc): String? {
        val summary = kdoc.getDefaultSection().getContent()
        // Counts punctuation followed by whitespace or the end: "Loads it. Caches it." gives 2,
        // while "1.5" gives none.
        val sentences = SENTENCE_END.findAll(summary).count()
        if (sentences <= MAX_SENTENCES) return null
        return "Shorten the summary to at most $MAX_SENTENCES sentences: a longer one is a sign the declaration does too much."
    }

    private fun findMessages(kdoc: KDoc): List<String> {
        // Whitespace runs become one space, so a phrase written with extra spaces or a bare line
        // break still matches.
        val text = WHITESPACE.replace(kdoc.text, " ")
        return FILLER_PHRASES
            .filter { text.contains(it, ignoreCase = true) }
            .map { "Delete the filler '$it': say what the signature cannot, or write no KDoc." } +
            findReturnMessages(kdoc) +
            findParamMessages(kdoc) +
            listOfNotNull(findSummaryMessage(kdoc))
    }

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        // Every KDoc in the file is checked, whatever it is attached to, and each message becomes
        // its own finding.
        file.collectDescendantsOfType<KDoc>().forEach { kdoc ->
            findMessages(kdoc).forEach { message -> report(Finding(Entity.from(kdoc), message)) }
        }
    }

    private companion object {
        const val RETURN_TAG = "return"
        const val PARAM_TAG = "param"

        const val MAX_SENTENCES = 4

        val WHITESPACE = Regex("\\s+")
        val SENTENCE_END = Regex("[.!?](\\s|$)")

        // Words naming only the generic carrier, never the object, so they
        // cannot make a @return subject look like it repeats the type.
        val GENERIC_RETURN_WORDS = setOf("instance", "object", "result", "returned", "value")

        // A @return that adds nothing has no subject words at all: it merely
        // says that the function returns something.
        val EMPTY_RETURNS = setOf("", "result", "returned value", "value")

        val FILLER_PHRASES = listOf(
            "This method is responsible for",
            "Function for",
            "Method for",
            "This function allows",
            "This class is responsible",
            "Returns the result of the operation",
            "is used to",
            "is intended for",
        )

        const val DESCRIPTION = "KDoc says only what the signature does not."
    }
}
