/*
 * Drives UnitDependency, ApiUnitDependency, EntryPointDependency and TechnologyDependency with
 * units from the unit helper. A unit's kind comes from the words in its path or from an explicit
 * UnitContext. Most cases go through assertForbidden, which checks the reported subjects in order
 * and a message fragment for each. Other cases cover the policy inputs: sibling implementation
 * access, HOST UI composition and per-dependency exceptions. A malformed exception is expected to
 * throw IllegalArgumentException rather than be reported. Across the cases, the expected subjects
 * follow sorted path order, not the order in which dependencies are declared.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import ru.selvinia.klibs.rules.core.unit.model.ImplementationAccess
import ru.selvinia.klibs.rules.core.unit.model.UiComposition
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.core.unit.model.UnitPolicy
import ru.selvinia.klibs.rules.structure.unit
import ru.selvinia.klibs.rules.structure.unit.model.BuildUnit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

class DependencyChecksTest {

    /** Asserts the subjects UnitDependency reports, in order, and a fragment of each message. */
    private fun assertForbidden(unit: BuildUnit, vararg expected: Pair<String, String>) {
        val found = UnitDependency().check(unit)
        assertEquals(expected.map { it.first }, found.map { it.subject })
        // The subject lists were compared first, so zip pairs every expected fragment with a
        // violation. An empty fragment matches any message.
        expected.zip(found).forEach { (pair, violation) -> assertContains(violation.message, pair.second) }
    }

    /**
     * By default: no implementation access, STANDALONE composition and no exceptions. The allowed
     * map sends a dependency path to its reason.
     */
    private fun policy(access: ImplementationAccess = ImplementationAccess.NONE, composition: UiComposition = UiComposition.STANDALONE, allowed: Map<String, String> = emptyMap()) =
        UnitPolicy(UnitPolicy.Checks(allowedDependencies = allowed), access, composition)

    @Test
    fun `UnitDependency reports each forbidden edge of a unit and passes an allowed graph`() {
        // From an api unit, only the other feature's impl is refused. Its api, core and the unit's
        // own dao pass.
        assertEquals(
            listOf(
                StructureViolation(
                    "UnitDependency",
                    "build.gradle.kts",
                    ":feature:b:impl",
                    "An api unit never depends on an impl unit: depend on the api unit next to :feature:b:impl.",
                ),
            ),
            UnitDependency().check(unit(":feature:a:api", ":feature:b:impl", ":feature:b:api", ":core", ":feature:a:dao")),
        )
        assertEquals(emptyList(), UnitDependency().check(unit(":feature:a:impl", ":feature:a:api", ":feature:a:dao", ":core:ui:theme")))
    }

    @Test
    fun `the role table derives kinds from paths and words each refusal`() {
        assertForbidden(unit(":feature:a:contract", ":feature:b:api"), ":feature:b:api" to "A contract unit depends on nothing")
        // core reaching core:ui is refused by the direction table. Its subject sorts before
        // :feature:a:api, which gets the core message.
        assertForbidden(unit(":core", ":core:ui", ":feature:a:api"), ":core:ui" to "by the unit direction table", ":feature:a:api" to "core depends on no feature unit")
        // A platform name under core:ui makes CORE_PLATFORM, which may not reach CORE_UI.
        assertForbidden(unit(":core:ui:paper", ":core:api", ":core:ui"), ":core:ui" to "by the unit direction table")
        // From an impl unit, an entry point, a fake, the feature's own platform unit and another
        // feature's impl are each refused. Its own api and core:ui pass.
        assertForbidden(
            unit(":feature:a:impl", ":app:instances:desktop", ":feature:a:fake", ":feature:a:paper", ":feature:b:impl", ":feature:a:api", ":core:ui"),
            ":app:instances:desktop" to "nothing depends on an entry-point unit",
            ":feature:a:fake" to "shared fakes are consumed only by tests",
            ":feature:a:paper" to "Only the entry point depends on the platform unit",
            ":feature:b:impl" to "Only the entry point depends on :feature:b:impl",
        )
        // A technology unit reaches its own api unit, not another one.
        assertForbidden(
            unit(":feature:a:postgres", ":feature:a:api", ":feature:a:dao", ":core", ":feature:b:api", ":core:paper"),
            ":core:paper" to "a technology unit may depend only on",
            ":feature:b:api" to "a technology unit may depend only on",
        )
        assertForbidden(unit(":feature:a:dao", ":core", ":feature:a:api"), ":feature:a:api" to "by the unit direction table")
        // A unit at the bare feature path may reach a core platform unit and its dao, but not an
        // impl.
        assertForbidden(unit(":feature:a", ":core:paper", ":feature:a:dao", ":feature:a:impl"), ":feature:a:impl" to "Only the entry point")
        // The entry point passes impl, platform and technology units, and is refused only the
        // fake.
        assertForbidden(unit(":app", ":feature:a:impl", ":feature:a:paper", ":feature:a:postgres", ":feature:a:fake", isEntryPoint = true), ":feature:a:fake" to "fakes")
        // A context kind overrides the kind of the path.
        assertForbidden(unit(":lib", ":feature:a:impl", ":feature:a:fake", context = UnitContext(UnitKind.LIBRARY)), ":feature:a:fake" to "fakes")
    }

    @Test
    fun `a published unit outside core may depend on all but fakes and entry points`() {
        // A library api unit may reach another feature's impl. Only the fake and the entry-point
        // path are refused.
        assertForbidden(unit(":feature:a:api", ":feature:b:impl", ":feature:b:fake", ":app:instances:x", isLibrary = true), ":app:instances:x" to "entry-point", ":feature:b:fake" to "fakes")
        // The context's publishedLibrary wins over isLibrary, even when false.
        assertForbidden(unit(":feature:a:api", ":feature:b:impl", isLibrary = true, context = UnitContext(UnitKind.API)), ":feature:b:impl" to "never depends on an impl unit")
        // A published core is still refused an edge to a feature unit.
        assertForbidden(unit(":core", ":feature:a:api", context = UnitContext(UnitKind.CORE, publishedLibrary = true)), ":feature:a:api" to "core depends on no feature unit")
    }

    @Test
    fun `exceptions, the UI policy and a fake's own api admit edges`() {
        val deps = arrayOf(":feature:a:impl", ":feature:b:impl", ":feature:b:ui")
        val contexts = mapOf(":feature:b:ui" to UnitContext(UnitKind.IMPL_UI))
        // contexts gives :feature:b:ui the IMPL_UI kind, since only the dependency's path is
        // available to the check.
        fun ui(kind: UnitKind, policy: UnitPolicy) = unit(":feature:a:ui", *deps, context = UnitContext(kind, policy = policy), contexts = contexts)
        val open = policy(ImplementationAccess.SIBLINGS, UiComposition.HOST)
        // With SIBLINGS access and HOST composition, the unit's own feature impl and the other UI
        // unit pass. Only :feature:b:impl is still refused.
        assertForbidden(ui(UnitKind.IMPL_UI, open), ":feature:b:impl" to "only when sibling implementation access is enabled")
        // With the default policy, both impl edges need sibling access, and the UI-to-UI edge
        // needs HOST composition.
        assertForbidden(
            ui(UnitKind.IMPL_UI, policy()),
            ":feature:a:impl" to "only when sibling implementation access is enabled",
            ":feature:b:impl" to "only when sibling implementation access is enabled",
            ":feature:b:ui" to "only in HOST composition mode",
        )
        // The UI policy grants nothing to a kind other than IMPL_UI.
        assertForbidden(ui(UnitKind.IMPL, open), *deps.map { it to "" }.toTypedArray())
        val excepted = UnitContext(UnitKind.IMPL, policy = policy(allowed = mapOf(":feature:b:impl" to "migration")))
        // The exception admits only the path it names, so :feature:c:impl is still refused.
        assertForbidden(unit(":feature:a:impl", ":feature:b:impl", ":feature:c:impl", context = excepted), ":feature:c:impl" to "Only the entry point")
        // A fake may reach its own api, but not core or another feature's api.
        assertForbidden(unit(":feature:a:fake", ":feature:a:api", ":feature:b:api", ":core"), ":core" to "by the unit direction table", ":feature:b:api" to "by the unit direction table")
    }

    @Test
    fun `an invalid dependency exception fails the check`() {
        // The declared dependencies are separate from the exception target, so a case can omit the
        // declared edge.
        fun excepted(kind: UnitKind, dependency: String, reason: String, vararg declared: String) =
            unit(":feature:a:x", *declared, context = UnitContext(kind, policy = policy(allowed = mapOf(dependency to reason))))
        // Each case must throw: a blank reason, any exception on a FAKE unit, an exception with no
        // declared edge, and an exception aimed at a fake or an entry point.
        listOf(
            excepted(UnitKind.IMPL, ":feature:b:impl", " ", ":feature:b:impl") to
                "Dependency exception for :feature:b:impl in :feature:a:x needs a reason",
            excepted(UnitKind.FAKE, ":feature:b:api", "why", ":feature:b:api") to
                "Fake unit :feature:a:x cannot declare dependency exceptions",
            excepted(UnitKind.IMPL, ":feature:b:impl", "why") to "has no declared production edge",
            excepted(UnitKind.IMPL, ":feature:b:fake", "why", ":feature:b:fake") to "cannot target role FAKE",
            excepted(UnitKind.IMPL, ":app:instances:x", "why", ":app:instances:x") to "cannot target role ENTRY_POINT",
        ).forEach { (unit, message) ->
            assertContains(assertFailsWith<IllegalArgumentException> { UnitDependency().check(unit) }.message.orEmpty(), message)
        }
    }

    @Test
    fun `ApiUnitDependency reports what an api unit may not reach, leaving impl targets to UnitDependency`() {
        // The impl edge is left to UnitDependency, and the api and core edges pass, so only the
        // platform unit is reported.
        assertEquals(
            listOf(
                StructureViolation(
                    "ApiUnitDependency",
                    "build.gradle.kts",
                    ":feature:b:paper",
                    "An api unit depends only on other api units, core and the storage contracts unit: " +
                        "drop :feature:b:paper or depend on its api unit.",
                ),
            ),
            ApiUnitDependency().check(unit(":feature:a:api", ":feature:b:impl", ":feature:b:paper", ":feature:b:api", ":core")),
        )
        // A non-api unit is outside this check, so even a platform edge passes.
        assertEquals(emptyList(), ApiUnitDependency().check(unit(":feature:a:impl", ":feature:b:paper")))
    }

    @Test
    fun `EntryPointDependency reports every dependency on an entry point`() {
        // :app counts as an entry point only through the contexts map, while
        // :app:instances:desktop counts by its path. Both are expected, in sorted order.
        val impl = unit(
            ":feature:a:impl", ":app:instances:desktop", ":app", ":feature:a:api",
            contexts = mapOf(":app" to UnitContext(UnitKind.ENTRY_POINT)),
        )
        val violations = EntryPointDependency().check(impl)
        assertEquals(listOf(":app", ":app:instances:desktop"), violations.map { it.subject })
        assertEquals(
            StructureViolation(
                "EntryPointDependency",
                "build.gradle.kts",
                ":app",
                "Drop the dependency on the entry point :app: nothing depends on the entry point; " +
                    "depend on the api unit that holds what you need.",
            ),
            violations.first(),
        )
        assertEquals(emptyList(), EntryPointDependency().check(unit(":feature:a:impl", ":feature:a:api")))
    }

    @Test
    fun `TechnologyDependency reports forbidden edges to technology units only`() {
        // The paper unit is not a technology unit, so only core:redis and the feature's postgres
        // unit are reported, in sorted order.
        val violations = TechnologyDependency().check(unit(":feature:a:impl", ":feature:a:postgres", ":core:redis", ":feature:a:paper"))
        assertEquals(listOf(":core:redis", ":feature:a:postgres"), violations.map { it.subject })
        assertEquals(
            StructureViolation(
                "TechnologyDependency",
                "build.gradle.kts",
                ":core:redis",
                "Depend on storage contracts and platform-free core instead of the technology unit :core:redis: " +
                    "only compatible technology units and the entry point may depend on it.",
            ),
            violations.first(),
        )
        // The entry point may depend on a technology unit.
        assertEquals(emptyList(), TechnologyDependency().check(unit(":app", ":feature:a:postgres", isEntryPoint = true)))
    }
}
