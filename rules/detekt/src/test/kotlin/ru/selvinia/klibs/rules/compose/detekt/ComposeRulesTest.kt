/*
 * Checks the compose rules by linting small snippets through the shared messages helper and
 * comparing the whole list of reported messages with assertEquals. List equality counts size and
 * order, so a missing, extra or reordered finding fails. Each declaration with no expected message
 * is a case the rule must accept. Some tests run a rule twice to show that a package or path alone
 * turns a finding off.
 */
package ru.selvinia.klibs.rules.compose.detekt

import dev.detekt.api.Config
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.selvinia.klibs.rules.messages

class ComposeRulesTest {

    @Test
    fun composableFileType() {
        // Of the three declarations in Button.kt, only the data class Card is expected to be
        // reported; the function Button and the object ButtonDefaults must pass.
        val code = "@Composable fun Button() {}\ndata class Card(val t: String)\nobject ButtonDefaults"
        assertEquals(
            listOf(
                "Move 'Card' out of this composable file: a composable file declares no class; a data class " +
                    "goes to model/, shared values to theme/.",
            ),
            ComposableFileType(Config.empty).messages(code, "Button.kt"),
        )
    }

    @Test
    fun composableName() {
        val rule = ComposableName(Config.empty)
        // Only the first two are expected to be reported: ComposableCard for its prefix, and
        // LoginScreenComposable because the file is Home.kt. CardComposable, CardPreview,
        // rememberCard and the member Render of HomeComponent must all pass.
        val code = """
            @Composable fun ComposableCard() {}
            @Composable fun LoginScreenComposable() {}
            @Composable fun CardComposable() {}
            @Composable fun CardPreview() {}
            @Composable fun rememberCard(): Int = 1
            class HomeComponent { @Composable fun Render() {} }
        """
        assertEquals(
            listOf(
                "Name 'ComposableCard' for what it shows, ending in Composable ('CardComposable'): a composable " +
                    "that emits UI is named <Thing>Composable, a screen <Feature>ScreenComposable.",
                "Move the screen 'LoginScreenComposable' to LoginScreenComposable.kt: a screen composable's file " +
                    "carries its name.",
            ),
            rule.messages(code, "Home.kt"),
        )
        // The same rule on a package app.theme file named Theme.kt expects one message for
        // AppTheme, whose file the message names AppThemeComposable.kt.
        assertEquals(
            listOf(
                "Move the theme function 'AppTheme' to AppThemeComposable.kt: the theme object sits alone in its " +
                    "own file, the theme function with its CompositionLocals in <Theme>Composable.kt.",
            ),
            rule.messages("package app.theme\n@Composable fun AppTheme() {}", "Theme.kt"),
        )
    }

    @Test
    fun composableWhenBranch() {
        // Branches 1, 4 and else pass: one call, a braced call with three arguments, and a
        // one-argument call over several lines. The brace message for branch 3, the unbraced form
        // of branch 4, is expected before the message for branch 2 and its two calls.
        val code = """
            @Composable fun Screen(s: Int) {
                when (s) {
                    1 -> Text("a")
                    2 -> {
                        Text("a")
                        Text("b")
                    }
                    3 -> Row(
                        a, b, c
                    )
                    4 -> {
                        Row(
                            a, b, c
                        )
                    }
                    else -> Text(
                        "x"
                    )
                }
            }
        """
        assertEquals(
            listOf(
                "Put this call in braces: a branch whose call takes three or more arguments is a block `-> { }` " +
                    "holding that call alone.",
                "Make this branch one call of its own @Composable, so the when reads as a dispatch table.",
            ),
            ComposableWhenBranch(Config.empty).messages(code),
        )
    }

    @Test
    fun composeConstantCase() {
        val rule = ComposeConstantCase(Config.empty)
        // In package app.ui.theme, maxItems, primaryColor and the object member small are expected
        // to be reported; MAX_ITEMS, Primary and the var counter must pass.
        val code = """
            package app.ui.theme
            const val maxItems = 1
            const val MAX_ITEMS = 1
            val primaryColor = 1
            val Primary = 1
            var counter = 0
            object Dimens { val small = 1 }
        """
        assertEquals(
            listOf(
                "Name the constant 'maxItems' in UPPER_SNAKE case: a const val of a composable or theme file is " +
                    "UPPER_SNAKE.",
                "Name the value 'primaryColor' in PascalCase: a val object of a composable or theme file (a Dp, a " +
                    "Color, a model instance) is PascalCase.",
                "Name the value 'small' in PascalCase: a val object of a composable or theme file (a Dp, a Color, " +
                    "a model instance) is PascalCase.",
            ),
            rule.messages(code),
        )
        // The same kind of declaration in package app.data gives no message, so the package
        // decides whether the rule applies.
        assertEquals(emptyList(), rule.messages("package app.data\nval primaryColor = 1"))
    }

    @Test
    fun nonComposableFileInComposable() {
        val rule = NonComposableFileInComposable(Config.empty)
        assertEquals(
            listOf(
                "Move Util.kt out of the composable package: a file with no @Composable function is a util file, " +
                    "util/<Subject>Ext.kt for extensions or a file named after its function.",
            ),
            rule.messages("package app.composable\nfun helper() = 1", "Util.kt"),
        )
        // A composable that is only a member of class A is enough for this app.composable file to
        // give no message.
        assertEquals(emptyList(), rule.messages("package app.composable\nclass A { @Composable fun B() {} }"))
    }

    @Test
    fun previewBlockLast() {
        // Expected: CardSample for its name, PreviewData for sitting above the previews, and tail
        // for following them. CardPreview and PREVIEW_TEXT pass. The name message comes first
        // although CardSample is near the end, so the expected order does not follow the source.
        val code = """
            fun Card() {}
            val PreviewData = 1
            fun Other() {}
            val PREVIEW_TEXT = "a"
            @Preview fun CardPreview() {}
            @Preview fun CardSample() {}
            fun tail() {}
        """
        assertEquals(
            listOf(
                "Name the preview 'CardSample' <Composable><Scenario>Preview.",
                "Move 'PreviewData' down into the preview block, before the first function that uses it: what " +
                    "only previews use never sits at the top of the file.",
                "Move 'tail' above the previews, or name it for the preview block: the previews close the file " +
                    "and hold only preview functions and PREVIEW_/Preview values.",
            ),
            PreviewBlockLast(Config.empty).messages(code),
        )
    }

    @Test
    fun rememberInName() {
        // rememberState has no remember call and is reported; rememberWrap calls only
        // rememberOther, not remember itself, and is still expected to pass.
        val code = """
            fun rememberState() = 1
            fun rememberOther() = remember { 1 }
            fun rememberWrap() = rememberOther()
        """
        assertEquals(
            listOf(
                "'rememberState' calls no remember: call remember in its body, or name it with a verb such as " +
                    "build, resolve or select.",
            ),
            RememberInName(Config.empty).messages(code),
        )
    }

    @Test
    fun themeObjectFunction() {
        // Only tint, a function in the object Colors under app.theme, is expected; the value
        // Primary and the function mix in the class Palette must pass.
        val code = "package app.theme\nobject Colors { val Primary = 1; fun tint() = 1 }\nclass Palette { fun mix() = 1 }"
        assertEquals(
            listOf(
                "Move 'tint' out of the theme object 'Colors': a theme object holds values, not functions; a " +
                    "function goes to util/ or into the composable that uses it.",
            ),
            ThemeObjectFunction(Config.empty).messages(code),
        )
    }
}
