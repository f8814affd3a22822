/*
 * Round-trips a UnitContext with every field set away from its default through encode and
 * toUnitContext. Checks that the JSON holds no raw tab or line break and decodes back equal.
 */
package ru.selvinia.klibs.rules.core.unit.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import ru.selvinia.klibs.rules.core.unit.model.ImplementationAccess
import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UiComposition
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.core.unit.model.UnitPolicy

class UnitContextExtTest {

    @Test
    fun `UnitContext survives encode and decode as one field without tabs or line breaks`() {
        // One map is reused by both compilations, so the test compilation adds jvmTest on top of
        // the main sets.
        val main = mapOf("commonMain" to setOf("/unit/src/commonMain/kotlin"), "jvmMain" to setOf("/unit/src/jvmMain/kotlin"))
        // Policy text holds a tab, a newline and a CRLF so escaping is exercised. The second
        // compilation passes its own ownedSourceSets, while the first keeps the default copy of
        // sourceSets.
        val context = UnitContext(
            kind = UnitKind.IMPL_UI,
            productKind = ProductKind.PLATFORM_PLUGIN,
            publishedLibrary = true,
            technologyWords = setOf("ktor", "koin"),
            compilations = listOf(
                UnitContext.Compilation("jvm:jvm:main", main, false, null, setOf(":core", ":feature:a:api")),
                UnitContext.Compilation("jvm:jvm:test", main + ("jvmTest" to emptySet()), true, true, emptySet(), mapOf("jvmTest" to emptySet())),
            ),
            policy = UnitPolicy(
                UnitPolicy.Checks(mapOf("UnitPath" to "kept\tuntil\nthe split"), mapOf(":feature:b:impl" to "bridge\r\n")),
                ImplementationAccess.SIBLINGS,
                UiComposition.HOST,
            ),
        )
        val encoded = context.encode()
        // The encoded text is the assertion message, so a failure shows it.
        assertFalse(encoded.any { it == '\t' || it == '\n' || it == '\r' }, encoded)
        // Data class equality compares all nested maps, sets and lists, so any field lost or
        // changed fails here.
        assertEquals(context, encoded.toUnitContext())
    }
}
