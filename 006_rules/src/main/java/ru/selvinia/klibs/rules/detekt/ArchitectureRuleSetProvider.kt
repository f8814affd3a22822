package ru.selvinia.klibs.rules.detekt

import dev.detekt.api.Config
import dev.detekt.api.Rule
import dev.detekt.api.RuleSet
import dev.detekt.api.RuleSetId
import dev.detekt.api.RuleSetProvider
import ru.selvinia.klibs.rules.compose.detekt.ComposableFileType
import ru.selvinia.klibs.rules.compose.detekt.ComposableName
import ru.selvinia.klibs.rules.compose.detekt.ComposableWhenBranch
import ru.selvinia.klibs.rules.compose.detekt.ComposeConstantCase
import ru.selvinia.klibs.rules.declaration.detekt.CompanionFactoryFunction
import ru.selvinia.klibs.rules.declaration.detekt.DataClassDefaultValue
import ru.selvinia.klibs.rules.injection.detekt.DiModuleLifecycle
import ru.selvinia.klibs.rules.multiplatform.detekt.ActualFileSuffix
import ru.selvinia.klibs.rules.ordering.detekt.ConstantOutsideCompanion
import ru.selvinia.klibs.rules.ordering.detekt.DeclarationOrder
import ru.selvinia.klibs.rules.time.detekt.ClockSystemOutsideDi
import ru.selvinia.klibs.rules.time.detekt.DurationOverloadCall
import ru.selvinia.klibs.rules.tuple.detekt.AnonymousTuple

/**
 * Provides the architecture ruleset.
 */
class ArchitectureRuleSetProvider : RuleSetProvider {

    override val ruleSetId: RuleSetId = RuleSetId(RULE_SET_ID)

    /**
     * Passing ruleSetId keeps the provider and its RuleSet on the same id.
     */
    override fun instance(): RuleSet = RuleSet(ruleSetId, RULES)

    companion object {
        // This id is the key users write in their detekt configuration to enable or tune these
        // rules, so renaming it breaks existing configurations.
        const val RULE_SET_ID = "architecture"
        // Each entry is a constructor reference taking Config, so rules are created from the
        // configuration passed in later, not here. A rule not listed is never provided by this
        // set.
        private val RULES: List<(Config) -> Rule> = listOf(
            ::ActualFileSuffix,
            ::AnonymousTuple,
            ::ClockSystemOutsideDi,
            ::CompanionFactoryFunction,
            ::ComposableFileType,
            ::ComposableName,
            ::ComposableWhenBranch,
            ::ComposeConstantCase,
            ::ConstantOutsideCompanion,
            ::DataClassDefaultValue,
            ::DeclarationOrder,
            ::DiModuleLifecycle,
            ::DurationOverloadCall,
        )
    }
}
