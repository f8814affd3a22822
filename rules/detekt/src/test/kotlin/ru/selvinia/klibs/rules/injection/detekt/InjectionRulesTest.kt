/*
 * Covers rules on where dependencies are constructed and which module manages a lifecycle. Each
 * snippet puts reported and accepted shapes side by side, so the expected list fixes both the
 * names reported and their order.
 */
package ru.selvinia.klibs.rules.injection.detekt

import dev.detekt.api.Config
import dev.detekt.test.TestConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class InjectionRulesTest {

    @Test
    fun constructorDefaultDependency() {
        val code = """
            class Http
            object Clock
            class Repo(val http: Http = Http(), val clock: Clock = Clock, val list: List<Int> = listOf(), val n: Int = 1)
            data class Dto(val http: Http = Http())
        """
        // Only the defaults that build a declared class or take a declared object are reported.
        // listOf() and 1 pass, and so does the default in the data class Dto.
        assertEquals(
            listOf("http", "clock").map {
                "Construct '$it' in the DI module and pass it in, instead of creating it in the constructor default."
            },
            ConstructorDefaultDependency(Config.empty).messages(code),
        )
    }

    /** The lifecycle type is configured: the default ones are not on this class path. */
    @Test
    fun diModuleLifecycle() {
        // Declared as a separate dependency source so that lib.Lifecycle resolves to the fully
        // qualified name given in lifecycleTypes.
        val lifecycle = "package lib\ninterface Lifecycle { fun enable() }"
        val code = """
            import kotlinx.coroutines.CoroutineScope
            import kotlinx.coroutines.launch
            import lib.Lifecycle

            class NetModule(scope: CoroutineScope) {
                init { scope.launch { } }
                fun reload() {}
            }
            class StoreModule { val lifecycle: Lifecycle = TODO() }
            class AppModule(private val store: StoreModule) {
                val lifecycle = store.lifecycle
            }
        """
        val rule = DiModuleLifecycle(TestConfig("lifecycleTypes" to listOf("lib.Lifecycle")))
        // NetModule gets two messages, for its extra reload function and for launching in init
        // without exposing a lifecycle. AppModule is reported for re-exposing the lifecycle of an
        // injected module. StoreModule, which declares its own lifecycle, passes.
        assertEquals(
            listOf(
                "Remove 'reload' from NetModule: expose val lifecycle: Lifecycle and let the parent module collect it.",
                "Expose val lifecycle: Lifecycle from NetModule: it starts launch, and the parent module starts and " +
                    "stops it through that lifecycle.",
                "Do not manage 'store.lifecycle' in AppModule: it belongs to an injected module; only the module " +
                    "that constructs it manages its lifecycle.",
            ),
            rule.messages(code, dependency = lifecycle),
        )
        // Without lifecycleTypes the same code gives no message at all, including the launch
        // finding, so all three results depend on the configured type.
        assertEquals(emptyList(), DiModuleLifecycle(Config.empty).messages(code, dependency = lifecycle))
    }

    @Test
    fun rootModuleConstruction() {
        val code = """
            import app.net.di.NetModule
            class RootModule {
                val net = NetModule()
                val http = HttpClient()
                val lifecycle = Lifecycle.Lambda()
                val appLifecycle = AppLifecycle()
                val list = listOf(1)
            }
        """
        // Only HttpClient() is reported. NetModule, imported from a di package,
        // Lifecycle.Lambda(), AppLifecycle() and listOf(1) pass, although none of these types is
        // declared in the snippet.
        assertEquals(
            listOf(
                "RootModule constructs 'HttpClient': construct it in the DI module that owns it and pass that " +
                    "module; RootModule only builds the root DI modules.",
            ),
            RootModuleConstruction(Config.empty).messages(code),
        )
    }
}
