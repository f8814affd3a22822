/*
 * Exercises the configuration keys that change what a rule reports. Each test builds a rule from a
 * TestConfig or a loaded YAML config and runs it on an inline snippet through the shared messages
 * helper. It then compares the exact finding texts with those of the same rule built on
 * Config.empty.
 */
package ru.selvinia.klibs.rules.detekt

import dev.detekt.api.Config
import dev.detekt.api.Rule
import dev.detekt.core.config.YamlConfig
import dev.detekt.test.TestConfig
import java.io.StringReader
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.coroutine.detekt.HardcodedDispatcher
import ru.selvinia.klibs.rules.coroutine.detekt.RunBlockingOutsideBoundary
import ru.selvinia.klibs.rules.declaration.detekt.BareIdentifier
import ru.selvinia.klibs.rules.formatting.detekt.GuardIfBraces
import ru.selvinia.klibs.rules.messages
import ru.selvinia.klibs.rules.naming.detekt.KindNameInPackage
import ru.selvinia.klibs.rules.result.detekt.RunCatchingCancellation

class RuleSettingsTest {

    /** Each way of naming a technology word exempts the package; unitContextFile wins over unitContext. */
    @Test
    fun technologyWords() {
        // The JSON file names "acme" while the inline unitContext beside it does not, so an empty
        // result for the third config shows that the file is read in preference to the inline
        // value.
        val file = createTempFile(suffix = ".json").apply { writeText("""{"kind":"IMPL","technologyWords":["acme"]}""") }
        val configs = listOf(
            TestConfig("technologyWords" to listOf("acme")),
            TestConfig("unitContext" to """{"kind":"IMPL","technologyWords":["acme"]}"""),
            TestConfig("unitContextFile" to file.toString(), "unitContext" to """{"kind":"IMPL"}"""),
        )
        // Each case pairs a rule constructor with a snippet whose package contains "acme".
        val cases = listOf<Pair<(Config) -> Rule, String>>(
            ::BareIdentifier to "package app.acme\nclass User(val id: String)",
            ::KindNameInPackage to "package acme.model\nclass UserModel",
            ::RunBlockingOutsideBoundary to "package app.acme\nfun f() = runBlocking { }",
        )
        for ((rule, code) in cases) {
            // The baseline of exactly one finding without settings shows that the empty lists that
            // follow come from the setting, not from a snippet that never triggers the rule.
            assertEquals(1, rule(Config.empty).messages(code).size, code)
            configs.forEach { assertEquals(emptyList(), rule(it).messages(code), "$code $it") }
        }
    }

    @Test
    fun serviceBaseTypesAndAnnotations() {
        // The library is passed as a dependency so the rule can resolve lib.Base and lib.Svc to
        // the fully qualified names listed in the settings.
        val library = "package lib\nopen class Base\nannotation class Svc"
        val code = "package app.feature\nclass Worker : lib.Base()\n@lib.Svc class Job"
        val settings = arrayOf("serviceBaseTypes" to listOf("lib.Base"), "serviceAnnotations" to listOf("lib.Svc"))
        val hint = "Service detection covers known types and annotations only; extend serviceBaseTypes/" +
            "serviceAnnotations with fully qualified names for another framework. An unrecognized type is not " +
            "proven to be a domain value."
        assertEquals(
            listOf(
                "Place 'Worker' in a service package or the platform entry point: recognized as subtype of lib.Base. $hint",
                "Place 'Job' in a service package or the platform entry point: recognized as @lib.Svc. $hint",
            ),
            KindNameInPackage(TestConfig(*settings)).messages(code, dependency = library),
        )
        // Without the settings, neither Worker nor Job is recognized as a service, so no placement
        // message appears.
        assertEquals(emptyList(), KindNameInPackage(Config.empty).messages(code, dependency = library))
        // The ENTRY_POINT unit kind removes both placement messages, even though the same settings
        // make the types recognized.
        val entryPoint = TestConfig(*settings, "unitContext" to """{"kind":"ENTRY_POINT"}""")
        assertEquals(emptyList(), KindNameInPackage(entryPoint).messages(code, dependency = library))
    }

    @Test
    fun dispatcherNames() {
        val code = "import kotlinx.coroutines.Dispatchers\nclass Repo { val a = Dispatchers.Main; val b = Dispatchers.IO }"
        // With dispatcherNames holding only "Main", the Dispatchers.IO read in the same class
        // yields no message.
        assertEquals(
            listOf(
                "Take the Main dispatcher from the injected dispatchers instead of Dispatchers.Main: a class gets " +
                    "its dispatchers through the constructor, so a test can replace them.",
            ),
            HardcodedDispatcher(TestConfig("dispatcherNames" to listOf("Main"))).messages(code),
        )
    }

    @Test
    fun inlineCancellationCheck() {
        val code = "import kotlin.coroutines.cancellation.CancellationException\n" +
            "suspend fun f() = runCatching { 1 }.onFailure { e -> if (e is CancellationException) throw e }"
        // Under the default config, the inline `if (e is CancellationException) throw e` in
        // onFailure is accepted. With inlineCancellationCheck off, it is reported, and the message
        // no longer offers the inline form.
        assertEquals(emptyList(), RunCatchingCancellation(Config.empty).messages(code))
        assertEquals(
            listOf(
                "runCatching in coroutine code catches CancellationException: call .propagateCancellationException() " +
                    "right after it; mikro-core is in the version catalog, so add its alias to this unit.",
            ),
            RunCatchingCancellation(TestConfig("inlineCancellationCheck" to false)).messages(code),
        )
    }

    /** The guard at column 4 takes 4 + 23 = 27 columns on one line. */
    @Test
    fun guardIfBracesReadsStyleMaxLineLength() {
        val code = "fun f(x: Int?): Int {\n    if (x == null) {\n        return 0\n    }\n    return x\n}"
        // The rule is handed only its own architecture.GuardIfBraces sub-config, yet the expected
        // results depend on style.MaxLineLength.maxLineLength from the same YAML.
        fun rule(max: Int) = GuardIfBraces(
            YamlConfig.load(StringReader("style:\n  MaxLineLength:\n    maxLineLength: $max\narchitecture:\n  GuardIfBraces: {}"))
                .subConfig("architecture").subConfig("GuardIfBraces"),
        )
        // The one-line form needs 27 columns, so a limit of 27 still reports the braced guard and
        // a limit of 26 does not, which makes the bound inclusive.
        assertEquals(listOf("Write the guard on one line without braces: 'if (x == null) return 0'."), rule(27).messages(code))
        assertEquals(emptyList(), rule(26).messages(code))
    }
}
