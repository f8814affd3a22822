/*
 * Runs the naming rules on snippets of names that must be reported next to names that must pass.
 * Several tests declare a package, because the kind and role rules judge a name together with the
 * package that holds it.
 */
package ru.selvinia.klibs.rules.naming.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class NamingRulesTest {

    @Test
    fun functionVerb() {
        val findings = FunctionVerb(Config.empty).messages(
            """
            fun getUser() = 1
            fun handleClick() {}
            fun loadUser() = 1
            operator fun Int.get(i: Int) = i
            class MainViewModel { fun getState() = 1 }
            """,
        )
        // getUser and handleClick are reported. loadUser, the operator get and getState inside
        // MainViewModel pass.
        assertEquals(
            listOf(
                "Name 'getUser' with a verb that says what happens instead of 'get': " +
                    "find, load, resolve, build, compute or a val.",
                "Name 'handleClick' without 'handle': use a verb that says what happens, " +
                    "such as to<Type>, on<Event>, build, update or save.",
            ),
            findings,
        )
    }

    @Test
    fun implementationName() {
        val findings = ImplementationName(Config.empty).messages(
            """
            interface IRepositoryInterface
            class RepositoryImpl
            interface IOStream
            """,
        )
        // IRepositoryInterface gets two messages, the suffix one listed before the prefix one.
        // IOStream, despite its leading I, passes.
        assertEquals(
            listOf(
                "Remove the 'Interface' suffix from 'IRepositoryInterface'.",
                "Remove the 'I' prefix from 'IRepositoryInterface'.",
                "Name 'RepositoryImpl' by its technology or variant instead of the 'Impl' suffix.",
            ),
            findings,
        )
    }

    @Test
    fun kindNameInPackage() {
        // The dependency declares android.app.Service, so SyncJob's supertype resolves. The
        // default config recognizes it with no serviceBaseTypes setting.
        val findings = KindNameInPackage(Config.empty).messages(
            """
            package app.core.model

            class UserModel
            class StringHelper
            class SyncJob : android.app.Service()
            class User
            """,
            dependency = "package android.app\n\nopen class Service",
        )
        // In the model package, UserModel, StringHelper and SyncJob are each reported once, and
        // the plain User passes.
        assertEquals(
            listOf(
                "Remove the 'Model' suffix from the domain type 'UserModel'.",
                "Name 'StringHelper' after its role instead of the 'Helper' suffix.",
                "Place 'SyncJob' in a service package or the platform entry point: recognized as subtype of " +
                    "android.app.Service. Service detection covers known types and annotations only; extend " +
                    "serviceBaseTypes/serviceAnnotations with fully qualified names for another framework. " +
                    "An unrecognized type is not proven to be a domain value.",
            ),
            findings,
        )
    }

    @Test
    fun rolelessClassName() {
        val findings = RolelessClassName(Config.empty).messages(
            """
            package app.ui

            class UserValidator
            class UserFactory
            class MainViewModel
            fun interface ItemFactory { fun create(): Int }
            """,
        )
        // UserValidator, UserFactory and MainViewModel are reported in app.ui. The fun interface
        // ItemFactory passes despite its Factory suffix.
        assertEquals(
            listOf(
                "Remove 'UserValidator': a validator duplicates a model invariant; validate the input at the " +
                    "entry point, guard the invariant in the value object or the aggregate's rules in util.",
                "Remove 'UserFactory': dependencies are constructed in di/, and a factory with a rule is a " +
                    "top-level create<Aggregate>() in util.",
                "Move 'MainViewModel' to a 'viewmodel' package: the ViewModel suffix names that kind.",
            ),
            findings,
        )
    }

    @Test
    fun testFunctionName() {
        val findings = TestFunctionName(Config.empty).messages(
            """
            annotation class Test
            class UserTest {
                @Test fun loadsUser() {}
                @Test fun GIVEN_empty_WHEN_add_THEN_size_1() {}
                fun loadsAll() {}
            }
            """,
        )
        // The snippet declares its own Test annotation, which is enough for the rule. The
        // GIVEN/WHEN/THEN name passes, and loadsAll, which has no annotation, is not checked.
        assertEquals(
            listOf("Rename 'loadsUser' to GIVEN_<state>_WHEN_<action>_THEN_<outcome> in snake_case."),
            findings,
        )
    }
}
