/*
 * Checks the coroutine rules, each test linting a snippet through the shared messages helper and
 * comparing the full ordered list of messages. Each snippet mixes code a rule must report with
 * close variants it must leave alone, so the expected list also pins down what passes. Tests that
 * pass a path under src/test or src/jvmTest, or use another package, show that location alone is
 * expected to silence a rule.
 */
package ru.selvinia.klibs.rules.coroutine.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class CoroutineRulesTest {

    @Test
    fun bridgeCleanup() {
        // registered is declared inside the callbackFlow block and may be assigned in awaitClose;
        // listener is a class property, and the launch in awaitClose is reported separately.
        val code = """
            import kotlinx.coroutines.channels.awaitClose
            import kotlinx.coroutines.flow.callbackFlow
            import kotlinx.coroutines.launch

            class Source {
                var listener: (() -> Unit)? = null
                fun events() = callbackFlow<Int> {
                    var registered = false
                    listener = { trySend(1) }
                    awaitClose {
                        registered = true
                        listener = null
                        launch { }
                    }
                }
            }
        """
        assertEquals(
            listOf(
                "Keep the awaitClose cleanup to what this bridge registered: it assigns 'listener' declared " +
                    "outside it, which races with the next registration.",
                "Unregister synchronously in awaitClose: a launch there runs on the cancelled scope and dies " +
                    "silently; a suspending unregister runs on a scope the class owns.",
            ),
            BridgeCleanup(Config.empty).messages(code),
        )
    }

    @Test
    fun callbackFlowShape() {
        // The three expected messages match f, which has no awaitClose, sends from launch inside
        // the callback and uses buffer(0). g passes although it also calls launch { send(2) },
        // which sits directly in the block rather than in the register callback.
        val code = """
            fun f() = callbackFlow {
                register { launch { send(1) } }
            }.buffer(0)
            fun g() = callbackFlow {
                register { trySend(1) }
                launch { send(2) }
                awaitClose { }
            }.buffer(Channel.UNLIMITED)
        """
        assertEquals(
            listOf(
                "End this callbackFlow block with awaitClose { unregister }: the builder throws " +
                    "IllegalStateException at run time when the block completes without it, and the listener leaks.",
                "Call trySend(value) from the callback instead of launch { send(value) }: a coroutine per event " +
                    "loses their order.",
                "Keep the default buffer, Channel.UNLIMITED or conflate() instead of a rendezvous buffer: the " +
                    "producer can deadlock and trySend fails while the collector is busy.",
            ),
            CallbackFlowShape(Config.empty).messages(code),
        )
    }

    @Test
    fun hardcodedDispatcher() {
        // Dispatchers.IO appears twice but only one message is expected, and Dispatchers.Main gets
        // none; val local = IO refers to the local object IO and must pass.
        val code = """
            import kotlinx.coroutines.CoroutineDispatcher
            import kotlinx.coroutines.Dispatchers

            class Repo { val io = Dispatchers.IO; val main = Dispatchers.Main }
            interface Provider { val io: CoroutineDispatcher }
            class DefaultProvider : Provider { override val io = Dispatchers.IO }
            object IO
            val local = IO
        """
        assertEquals(
            listOf(
                "Take the IO dispatcher from the injected dispatchers instead of Dispatchers.IO: a class gets its " +
                    "dispatchers through the constructor, so a test can replace them.",
            ),
            HardcodedDispatcher(Config.empty).messages(code),
        )
    }

    @Test
    fun impureUpdateLambda() {
        // counter is declared outside the update lambda and is reported; m is declared inside the
        // getAndUpdate lambda, so assigning it is expected to pass.
        val code = """
            fun f(state: S) {
                var counter = 0
                state.update { counter++; it + 1 }
                state.getAndUpdate { var m = it; m += 1; m }
            }
        """
        assertEquals(
            listOf(
                "The update lambda assigns 'counter', declared outside it: the lambda may run twice, so keep it " +
                    "pure and use getAndUpdate with a pure transition instead.",
            ),
            ImpureUpdateLambda(Config.empty).messages(code),
        )
    }

    @Test
    fun mutableStateFlowEmit() {
        // The finding names 'state' even though the call goes through this.state; tryEmit on the
        // MutableSharedFlow events gives no message.
        val code = """
            class Vm {
                private val state = MutableStateFlow(0)
                private val events: MutableSharedFlow<Int> = MutableSharedFlow()
                fun f() { this.state.tryEmit(1); events.tryEmit(1) }
            }
        """
        assertEquals(
            listOf(
                "'state' is a MutableStateFlow: write it with '.value =', or with update { } when the new value " +
                    "depends on the current one, never with tryEmit.",
            ),
            MutableStateFlowEmit(Config.empty).messages(code),
        )
    }

    @Test
    fun runBlockingOutsideBoundary() {
        val rule = RunBlockingOutsideBoundary(Config.empty)
        // Inside package app.data, load is expected to be reported while the runBlocking in main
        // passes.
        val code = "package app.data\nfun load() = runBlocking { 1 }\nfun main() { runBlocking { } }"
        assertEquals(
            listOf(
                "Make the caller suspend instead of calling runBlocking: it runs only in main and, inside a " +
                    "technology package, where the platform demands a blocking callback.",
            ),
            rule.messages(code),
        )
        // The same code at a src/jvmTest path, and the call inside package app.ktor, are each
        // expected to give no message.
        assertEquals(emptyList(), rule.messages(code, "src/jvmTest/A.kt"))
        assertEquals(emptyList(), rule.messages("package app.ktor\nfun load() = runBlocking { 1 }"))
    }

    @Test
    fun sharedFlowEvent() {
        // Only events, built without arguments, is expected; buffered sets extraBufferCapacity = 1
        // and its tryEmit passes.
        val code = """
            class Bus {
                val events = MutableSharedFlow<Int>()
                val buffered = MutableSharedFlow<Int>(extraBufferCapacity = 1)
                fun send() { events.tryEmit(1); buffered.tryEmit(1) }
            }
        """
        assertEquals(
            listOf("Give 'events' an extraBufferCapacity: tryEmit on a MutableSharedFlow without a buffer drops every value."),
            SharedFlowEvent(Config.empty).messages(code),
        )
    }

    @Test
    fun singleJobLaunchMode() {
        // single comes from asSingleJobScope; buy launches without a mode and is reported, while
        // search passes mode = Cancel.
        val code = """
            class Vm(parent: Scope) {
                val single = parent.asSingleJobScope()
                fun buy() { single.launch { } }
                fun search() { single.launch(mode = Cancel) { } }
            }
        """
        assertEquals(
            listOf(
                "Pass the SingleJobMode to 'single.launch': skip while running for a purchase, cancel the " +
                    "previous for a search; never leave it to the default.",
            ),
            SingleJobLaunchMode(Config.empty).messages(code),
        )
    }

    @Test
    fun stateFlowTimeout() {
        // Three first() calls sit in the timeout, yet one message is expected: flow is a plain
        // Flow, and only one of the two calls on state is reported.
        val code = """
            import kotlinx.coroutines.flow.Flow
            import kotlinx.coroutines.flow.StateFlow
            import kotlinx.coroutines.flow.first
            import kotlinx.coroutines.withTimeout

            suspend fun f(state: StateFlow<Int>, flow: Flow<Int>) =
                withTimeout(1) { state.first() + flow.first() + state.first { it > 0 } }
        """
        assertEquals(
            listOf(
                "Read StateFlow with .value, not first() inside a timeout: the current value cannot wait, so the " +
                    "timeout never fires.",
            ),
            StateFlowTimeout(Config.empty).messages(code),
        )
    }

    @Test
    fun threadPrimitive() {
        val rule = ThreadPrimitive(Config.empty)
        // Thread { }.start() and Thread.sleep(1) each give the same message, hence List(2); under
        // src/test/kotlin the same code gives none.
        val code = "fun f() { Thread { }.start(); Thread.sleep(1) }"
        assertEquals(
            List(2) { "Launch a coroutine instead of using Thread: application code runs work in coroutines." },
            rule.messages(code),
        )
        assertEquals(emptyList(), rule.messages(code, "src/test/kotlin/A.kt"))
    }
}
