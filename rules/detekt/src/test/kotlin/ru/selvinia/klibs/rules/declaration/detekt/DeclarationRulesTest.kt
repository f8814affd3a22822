/*
 * Checks the declaration rules by linting each snippet through the shared messages helper and
 * asserting the exact ordered list of messages. Each snippet pairs declarations a rule should
 * report with near misses it must accept, so the test documents both sides of the rule.
 */
package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class DeclarationRulesTest {

    @Test
    fun bareIdentifier() {
        // In package app.model, id and teamId are expected, and teamId's message says Long, not
        // Long?. name, the plain parameter ownerId, the override userId, the value class TeamId
        // and the @Serializable Dto's id pass, while the ordinary class PlayerId is reported.
        val code = """
            package app.model
            class Player(val id: String, val teamId: Long?, val name: String, ownerId: Int) {
                override val userId: String = ""
            }
            class PlayerId(val value: String)
            @JvmInline value class TeamId(val value: Long)
            @Serializable class Dto(val id: String)
        """
        assertEquals(
            listOf(
                "'id' is an identifier typed String: give it a typed identifier, a value class such as PlayerId, " +
                    "instead of the bare primitive.",
                "'teamId' is an identifier typed Long: give it a typed identifier, a value class such as PlayerId, " +
                    "instead of the bare primitive.",
                "'PlayerId' is an identifier: make it a @JvmInline value class over the primitive.",
            ),
            BareIdentifier(Config.empty).messages(code),
        )
    }

    @Test
    fun callbackDeclaration() {
        val rule = CallbackDeclaration(Config.empty)
        val code = """
            class View(val onClick: () -> Unit) {
                val onDone: (() -> Unit)? = null
            }
            @Composable fun Button(onClick: () -> Unit) {}
            fun Modifier.clickable(onClick: () -> Unit) = this
            interface ClickListener
            fun interface OnCloseCallback
            class Parent { fun interface OnOpenCallback }
        """
        // The shared ending of both callback property messages, kept in one value so the two
        // expected strings carry it exactly.
        val review = "use a suspend function for a result or a Flow for events. Caller-owned lifecycle hooks and " +
            "scoped platform bridges may be valid exceptions."
        // Expected: the constructor property onClick of View, the property onDone, the interface
        // ClickListener and the top-level OnCloseCallback. The composable and Modifier parameters
        // and OnOpenCallback, nested in Parent, pass.
        assertEquals(
            listOf(
                "Review the callback 'onClick': $review",
                "Review the callback 'onDone': $review",
                "Replace the interface 'ClickListener' with a Flow of a sealed event type from model; a listener " +
                    "stays only when the producer must wait for its handlers, run them in order or read their result.",
                "Nest 'OnCloseCallback' in the type of the component the parent sees, its interface when it has one: " +
                    "a component's outputs are declared beside it, one fun interface per event.",
            ),
            rule.messages(code),
        )
        // Under src/test the same code is expected to give no message.
        assertEquals(emptyList(), rule.messages(code, "src/test/A.kt"))
    }

    @Test
    fun companionFactoryFunction() {
        // createPlayer in the companion is reported, of is not, and create in the plain object
        // Factory gives no message.
        val code = """
            class Player { companion object { fun createPlayer() = Player(); fun of() = Player() } }
            object Factory { fun create() = 1 }
        """
        assertEquals(
            listOf(
                "Move the factory 'createPlayer' out of the companion object: write a top-level " +
                    "create<Aggregate>() in util returning Result, never a companion factory.",
            ),
            CompanionFactoryFunction(Config.empty).messages(code),
        )
    }

    @Test
    fun dataClassDefaultValue() {
        // Only A's x is expected; the same default in the @Serializable B and the plain class C
        // passes.
        val code = """
            data class A(val x: Int = 1, val y: Int)
            @Serializable data class B(val x: Int = 1)
            class C(val x: Int = 1)
        """
        assertEquals(
            listOf("Remove the default of 'x' and pass the value from the caller."),
            DataClassDefaultValue(Config.empty).messages(code),
        )
    }

    @Test
    fun localOrInnerClass() {
        // The local Row and the inner Cell are reported; the nested class Nested passes.
        val code = "fun f() { class Row }\nclass Holder { inner class Cell; class Nested }"
        assertEquals(
            listOf(
                "Move 'Row' out of the function body.",
                "Make 'Cell' a nested class that receives what it needs through its constructor.",
            ),
            LocalOrInnerClass(Config.empty).messages(code),
        )
    }

    @Test
    fun namespaceObject() {
        // Only ServiceUtil, which holds nothing but functions, is expected; Settings also holds a
        // val, Task implements Runnable and Empty has no members.
        val code = """
            object ServiceUtil { fun isAlive() = true }
            object Settings { val x = 1; fun f() = 1 }
            object Task : Runnable { override fun run() {} }
            object Empty
        """
        assertEquals(
            listOf("Make the functions of 'ServiceUtil' top-level functions in a file named after them."),
            NamespaceObject(Config.empty).messages(code),
        )
    }

    @Test
    fun oneTypeFamilyPerFile() {
        // Alert and its subtype Failed form one family and pass together; the messages come for
        // helper, AlertComposable and then Repository, not in source order.
        val code = """
            sealed interface Alert
            data class Failed(val m: String) : Alert
            class Repository
            fun helper() = 1
            @Composable fun AlertComposable() {}
        """
        assertEquals(
            listOf(
                "'helper' sits beside the type 'Alert': a file that declares a class holds no top-level function; " +
                    "make it a private member or an extension in util/<Subject>Ext.kt.",
                "'AlertComposable' is a composable beside the type 'Alert': a composable file declares no class; " +
                    "move 'Alert' to its own file.",
                "Move 'Repository' to its own file: a file holds one type family.",
            ),
            OneTypeFamilyPerFile(Config.empty).messages(code),
        )
    }

    @Test
    fun propertyAsFunction() {
        // displayName and currentScore, which reads score through this in a block body, are
        // reported. age returns a constructor parameter, other reads another Player's property,
        // and toString overrides; all three pass.
        val code = """
            class Player(val name: String, age: Int) {
                private val score = 1
                fun displayName() = name
                fun currentScore(): Int { return this.score }
                fun age() = age
                fun other(p: Player) = p.name
                override fun toString() = name
            }
        """
        assertEquals(
            listOf(
                "'displayName' only returns the property 'name': make it a val.",
                "'currentScore' only returns the property 'score': make it a val.",
            ),
            PropertyAsFunction(Config.empty).messages(code),
        )
    }
}
