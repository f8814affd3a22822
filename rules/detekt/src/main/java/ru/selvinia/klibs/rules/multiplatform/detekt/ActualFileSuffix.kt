package ru.selvinia.klibs.rules.multiplatform.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtModifierListOwner
import kotlin.text.Regex

/**
 * A file of actual declarations carries its platform suffix.
 *
 * The suffix names the platform: `Clock.android.kt`, `Clock.jvm.kt`, never bare `Clock.kt`.
 *
 * The first actual declaration of the file is reported.
 */
class ActualFileSuffix(config: Config) : Rule(config, DESCRIPTION) {
    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        // The whole name must match: a dot-free base, one alphanumeric platform segment, then
        // `.kt`. `Clock.jvm.kt` passes, while `Clock.kt` and `a.b.c.kt` go on to be checked.
        if (SUFFIXED_NAME.matches(file.name)) return

        // Only top-level declarations are looked at; a file without an actual one is never
        // reported.
        val actual = file.declarations
            .filterIsInstance<KtModifierListOwner>()
            .firstOrNull { it.hasModifier(KtTokens.ACTUAL_KEYWORD) }
            ?: return
        // For `Clock.kt` this gives `Clock`.
        val baseName = file.name.removeSuffix(KOTLIN_EXTENSION)

        report(
            Finding(
                Entity.from(actual),
                "Name the file of an actual declaration with its platform: " +
                    "$baseName.<platform>.kt, such as $baseName.android.kt or $baseName.jvm.kt.",
            ),
        )
    }

    private companion object {
        const val DESCRIPTION = "A file of actual declarations carries its platform suffix."
        const val KOTLIN_EXTENSION = ".kt"

        @JvmField
        val SUFFIXED_NAME = Regex("""[^.]+\.[A-Za-z0-9]+\.kt""")
    }
}
