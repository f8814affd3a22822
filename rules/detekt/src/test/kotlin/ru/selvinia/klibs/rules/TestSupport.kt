package ru.selvinia.klibs.rules

import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import dev.detekt.test.lint
import dev.detekt.test.lintWithContext
import dev.detekt.test.utils.compileContentForTest
import dev.detekt.test.utils.createEnvironment
import org.jetbrains.kotlin.psi.KtPsiFactory

val analysisEnvironment by lazy { createEnvironment() }

/**
 * The messages [this] rule reports on [code], in a file at [path] (e.g. `src/test/A.kt`, a test
 * source). A RequiresAnalysisApi rule runs in the analysis environment, where [code] and
 * [dependency] must compile; the path is then ignored.
 */
fun Rule.messages(code: String, path: String = "Test.kt", dependency: String? = null): List<String> =
    if (this is RequiresAnalysisApi) {
        lintWithContext(analysisEnvironment, code.trimIndent(), *listOfNotNull(dependency?.trimIndent()).toTypedArray())
    } else {
        lint(KtPsiFactory(compileContentForTest("").project).createPhysicalFile(path, code.trimIndent()))
    }.map { it.message }
