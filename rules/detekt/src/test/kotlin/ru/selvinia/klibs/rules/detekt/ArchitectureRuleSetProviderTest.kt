/*
 * Checks that the rule set detekt finds through ServiceLoader holds exactly the Rule classes
 * compiled into the rule packages. Because of that check, a rule class added to a package cannot
 * be left out of the provider without this test failing.
 */
package ru.selvinia.klibs.rules.detekt

import dev.detekt.api.Rule
import dev.detekt.api.RuleSetProvider
import java.nio.file.Files
import java.nio.file.Path
import java.util.ServiceLoader
import kotlin.test.Test
import kotlin.test.assertEquals

class ArchitectureRuleSetProviderTest {

    /** As detekt does, through META-INF/services; every rule class of a `<category>.detekt` package is in it. */
    @Test
    fun detektLoadsTheRuleSetWithEveryRule() {
        val provider = ServiceLoader.load(RuleSetProvider::class.java).single { it.ruleSetId.value == "architecture" }
        val classes = Path.of(ArchitectureRuleSetProvider::class.java.protectionDomain.codeSource.location.toURI())
        val ruleClasses = Files.walk(classes).use { paths ->
            paths.map { classes.relativize(it).toString().removeSuffix(".class").replace('/', '.') }
                .filter { Regex("""ru\.selvinia\.klibs\.rules\.\w+\.detekt\.\w+""").matches(it) }
                .map { Class.forName(it) }
                .filter { Rule::class.java.isAssignableFrom(it) }
                .map { it.simpleName }
                .toList()
        }
        // Pinning the count makes the test fail when the regex or the walk stops finding classes,
        // and not only when the two sides disagree.
        assertEquals(62, ruleClasses.size)
        assertEquals(ruleClasses.sorted(), provider.instance().rules.keys.map { it.value }.sorted())
    }
}
