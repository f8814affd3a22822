/*
 * Exercises the checks that take the whole unit list rather than one unit:
 * EntryPointGraphDependency, PluginImplUnit and UnitDependencyCycle. PluginImplUnit and
 * UnitDependencyCycle report "." as the path. EntryPointGraphDependency reports the path of the
 * unit that holds the edge. The cycle cases read edges either from the declared dependencies or,
 * when compilations are given, from the non-test compilations split into groups.
 */
package ru.selvinia.klibs.rules.structure.graph.structure

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.structure.unit
import ru.selvinia.klibs.rules.structure.unit.model.StructureViolation

class GraphChecksTest {

    @Test
    fun `EntryPointGraphDependency reports the units that depend on an entry point of the list`() {
        val app = unit(":app", ":feature:a:impl", isEntryPoint = true)
        // The entry point's own edge to the impl is fine. Only the impl's edge back to :app is
        // reported, under the impl's path.
        val units = listOf(app, unit(":feature:a:impl", ":feature:a:api", ":app"), unit(":feature:a:api"))
        assertEquals(
            listOf(
                StructureViolation(
                    "EntryPointGraphDependency",
                    ":feature:a:impl",
                    ":app",
                    "Drop the dependency of :feature:a:impl on the entry point :app: nothing depends on the entry point; " +
                        "depend on the api unit that holds what you need.",
                ),
            ),
            EntryPointGraphDependency().check(units),
        )
        assertEquals(emptyList(), EntryPointGraphDependency().check(listOf(app, unit(":feature:a:impl", ":feature:a:api"))))
    }

    @Test
    fun `PluginImplUnit reports the app-only roles of a platform plugin`() {
        // By default a role has the PLATFORM_PLUGIN product and is not published.
        fun role(path: String, kind: UnitKind, product: ProductKind? = ProductKind.PLATFORM_PLUGIN, published: Boolean = false) =
            unit(path, context = UnitContext(kind, product, published))
        // Three violations are expected: an impl under a plugin, a published IMPL_UI and a CORE
        // role. The published :lib:impl, the api with no product kind and the unit with no context
        // are not reported.
        val units = listOf(
            role(":feature:a:impl", UnitKind.IMPL),
            role(":feature:a:ui", UnitKind.IMPL_UI, published = true),
            role(":core", UnitKind.CORE),
            role(":lib:impl", UnitKind.IMPL, published = true),
            role(":feature:a:api", UnitKind.API, product = null),
            unit(":feature:b:impl"),
        )
        assertEquals(
            listOf(
                StructureViolation("PluginImplUnit", ".", ":feature:a:impl", "Fold :feature:a:impl into its api unit or its platform unit: a plugin has no impl unit."),
                StructureViolation("PluginImplUnit", ".", ":feature:a:ui", "Use an app product kind for :feature:a:ui: IMPL_UI is an app-only role."),
                StructureViolation("PluginImplUnit", ".", ":core", "Use a platform-free core role for :core: mixed CORE is an app-only role."),
            ),
            PluginImplUnit().check(units),
        )
        // The same IMPL role under the APP product passes.
        assertEquals(emptyList(), PluginImplUnit().check(listOf(role(":feature:a:impl", UnitKind.IMPL, ProductKind.APP))))
        // An IMPL role with no product kind throws, while the API role with no product kind above
        // does not.
        val failure = assertFailsWith<IllegalArgumentException> {
            PluginImplUnit().check(listOf(role(":feature:a:impl", UnitKind.IMPL, product = null)))
        }
        assertContains(failure.message.orEmpty(), "Set linter.productKind(ProductKind.APP or ProductKind.PLATFORM_PLUGIN)")
    }

    @Test
    fun `UnitDependencyCycle reports each cycle once from the declared dependencies`() {
        // :b is listed first, yet the cycle is expected once, written from :a. :c and :d lead into
        // the cycle without being part of it.
        val units = listOf(unit(":b", ":a"), unit(":a", ":b"), unit(":c", ":a"), unit(":d", ":c"))
        assertEquals(
            listOf(
                StructureViolation(
                    "UnitDependencyCycle",
                    ".",
                    ":a -> :b -> :a",
                    "Break the unit dependency cycle :a -> :b -> :a: the project units form an acyclic graph.",
                ),
            ),
            UnitDependencyCycle().check(units),
        )
        // A chain with no edge back to the start gives no violations.
        assertEquals(emptyList(), UnitDependencyCycle().check(listOf(unit(":a", ":b"), unit(":b", ":c"), unit(":c"))))
    }

    @Test
    fun `UnitDependencyCycle builds one graph per production compilation group`() {
        // The arguments are the id, an empty source map, the test flag, null and the compilation's
        // dependency set.
        fun compilation(id: String, vararg dependencies: String, test: Boolean = false) =
            UnitContext.Compilation(id, emptyMap(), test, null, dependencies.toSet())
        fun compiled(path: String, vararg compilations: UnitContext.Compilation) =
            unit(path, context = UnitContext(UnitKind.IMPL, compilations = compilations.toList()))
        val units = listOf(
            // :a and :b close a cycle only if desktop and jvm share a group; a test edge to :c is ignored.
            compiled(":a", compilation("jvm:jvm:main", ":b"), compilation("android:android:debug", ":b"), compilation("jvm:jvm:test", ":c", test = true)),
            // The edges between :b and :c lie in different groups, so they close no cycle.
            compiled(":b", compilation("jvm:desktop:main", ":a"), compilation("android:android:debug", ":c")),
            compiled(":c", compilation("jvm:jvm:main", ":a", ":b")),
            // A cycle in two groups is reported once.
            compiled(":d", compilation("jvm:jvm:main", ":e"), compilation("android:android:debug", ":e")),
            compiled(":e", compilation("jvm:jvm:main", ":d"), compilation("android:android:debug", ":d")),
        )
        // The test expects jvm:jvm:main and jvm:desktop:main to form one group, which closes :a ->
        // :b. The android edges :a -> :b and :b -> :c close nothing. The :d and :e cycle shows up
        // in two groups but is reported once.
        assertEquals(listOf(":a -> :b -> :a", ":d -> :e -> :d"), UnitDependencyCycle().check(units).map { it.subject })
    }
}
