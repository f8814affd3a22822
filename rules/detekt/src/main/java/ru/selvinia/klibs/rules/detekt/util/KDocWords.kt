package ru.selvinia.klibs.rules.detekt.util

/**
 * Matched after lowercasing, so digits and punctuation split words and are dropped.
 */
private val WORD = Regex("[a-z]+")

// Splits camelCase and snake_case names into their parts
private val WORD_START = Regex("(?=[A-Z])|_")

private val FILLER_WORDS = setOf(
    "a", "an", "the", "for", "to", "of", "given", "this", "its"
)

fun wordsOf(text: String): List<String> = WORD.findAll(text.lowercase())
    .map { it.value }
    .filterNot { it in FILLER_WORDS }
    .toList()

/**
 * Example: "fooBar_baz" gives ["foo", "bar", "baz"]. Filler words are removed from names too.
 */
fun nameWordsOf(name: String): List<String> = name
    .split(WORD_START)
    .flatMap { wordsOf(it) }

/**
 * Matching works both ways, so "param" and "parameters" count as the same word.
 */
private fun isSameWord(word: String, nameWord: String) = word.startsWith(nameWord) || nameWord.startsWith(word)

// True when every content word is a prefix of, or starts with, one of the name words
fun isCoveredBy(content: List<String>, nameWords: List<String>) =
    content.all { word -> nameWords.any { nameWord -> isSameWord(word, nameWord) } }
