/*
 * Gathers rule factories from the compose, coroutine, declaration, formatting, injection, kdoc,
 * lambda, multiplatform, naming, ordering, result, testing, time and tuple rule packages into one
 * detekt rule set published under one id. Detekt reads ruleSetId from the provider and calls
 * instance(), which pairs that id with the factory list. Each factory is later called with a
 * Config to build its rule, so nothing here reads configuration or builds a rule itself. The
 * provider keeps no mutable state, and the id string and the list live in its companion, shared by
 * every provider instance. Adding a rule takes both an import and an entry in RULES, because an
 * import alone contributes nothing to the set.
 */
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
import ru.selvinia.klibs.rules.compose.detekt.NonComposableFileInComposable
import ru.selvinia.klibs.rules.compose.detekt.PreviewBlockLast
import ru.selvinia.klibs.rules.compose.detekt.RememberInName
import ru.selvinia.klibs.rules.compose.detekt.ThemeObjectFunction
import ru.selvinia.klibs.rules.coroutine.detekt.BridgeCleanup
import ru.selvinia.klibs.rules.coroutine.detekt.CallbackFlowShape
import ru.selvinia.klibs.rules.coroutine.detekt.HardcodedDispatcher
import ru.selvinia.klibs.rules.coroutine.detekt.ImpureUpdateLambda
import ru.selvinia.klibs.rules.coroutine.detekt.MutableStateFlowEmit
import ru.selvinia.klibs.rules.coroutine.detekt.RunBlockingOutsideBoundary
import ru.selvinia.klibs.rules.coroutine.detekt.SharedFlowEvent
import ru.selvinia.klibs.rules.coroutine.detekt.SingleJobLaunchMode
import ru.selvinia.klibs.rules.coroutine.detekt.StateFlowTimeout
import ru.selvinia.klibs.rules.coroutine.detekt.ThreadPrimitive
import ru.selvinia.klibs.rules.declaration.detekt.BareIdentifier
import ru.selvinia.klibs.rules.declaration.detekt.CallbackDeclaration
import ru.selvinia.klibs.rules.declaration.detekt.CompanionFactoryFunction
import ru.selvinia.klibs.rules.declaration.detekt.DataClassDefaultValue
import ru.selvinia.klibs.rules.declaration.detekt.LocalOrInnerClass
import ru.selvinia.klibs.rules.declaration.detekt.NamespaceObject
import ru.selvinia.klibs.rules.declaration.detekt.OneTypeFamilyPerFile
import ru.selvinia.klibs.rules.declaration.detekt.PropertyAsFunction
import ru.selvinia.klibs.rules.formatting.detekt.ArgumentPerLine
import ru.selvinia.klibs.rules.formatting.detekt.BooleanOperatorWrapping
import ru.selvinia.klibs.rules.formatting.detekt.ExplicitInvoke
import ru.selvinia.klibs.rules.formatting.detekt.ExpressionBodyOnOneLine
import ru.selvinia.klibs.rules.formatting.detekt.GuardIfBraces
import ru.selvinia.klibs.rules.formatting.detekt.OperatorBeforeTrailingCall
import ru.selvinia.klibs.rules.injection.detekt.ConstructorDefaultDependency
import ru.selvinia.klibs.rules.injection.detekt.DiModuleLifecycle
import ru.selvinia.klibs.rules.injection.detekt.RootModuleConstruction
import ru.selvinia.klibs.rules.kdoc.detekt.KDocFiller
import ru.selvinia.klibs.rules.kdoc.detekt.KDocHtmlTag
import ru.selvinia.klibs.rules.lambda.detekt.ImplicitItParameter
import ru.selvinia.klibs.rules.lambda.detekt.LambdaSingleIfGuard
import ru.selvinia.klibs.rules.lambda.detekt.TrivialLambdaReference
import ru.selvinia.klibs.rules.multiplatform.detekt.ActualFileSuffix
import ru.selvinia.klibs.rules.naming.detekt.FunctionVerb
import ru.selvinia.klibs.rules.naming.detekt.ImplementationName
import ru.selvinia.klibs.rules.naming.detekt.KindNameInPackage
import ru.selvinia.klibs.rules.naming.detekt.RolelessClassName
import ru.selvinia.klibs.rules.naming.detekt.TestFunctionName
import ru.selvinia.klibs.rules.ordering.detekt.CalleeBeforeCaller
import ru.selvinia.klibs.rules.ordering.detekt.ConstantOutsideCompanion
import ru.selvinia.klibs.rules.ordering.detekt.DeclarationOrder
import ru.selvinia.klibs.rules.ordering.detekt.PropertyReadBeforeDeclaration
import ru.selvinia.klibs.rules.result.detekt.GetOrThrowInMain
import ru.selvinia.klibs.rules.result.detekt.ResultConsumption
import ru.selvinia.klibs.rules.result.detekt.RunCatchingCancellation
import ru.selvinia.klibs.rules.result.detekt.ThrowInsideRunCatching
import ru.selvinia.klibs.rules.result.detekt.TryCatchCancellation
import ru.selvinia.klibs.rules.testing.detekt.RunBlockingInTest
import ru.selvinia.klibs.rules.testing.detekt.RunTestResult
import ru.selvinia.klibs.rules.time.detekt.ClockSystemOutsideDi
import ru.selvinia.klibs.rules.time.detekt.DurationOverloadCall
import ru.selvinia.klibs.rules.time.detekt.SystemTimeCall
import ru.selvinia.klibs.rules.time.detekt.TimeAsPrimitive
import ru.selvinia.klibs.rules.tuple.detekt.AnonymousTuple

/**
 * Provides the architecture ruleset.
 */
class ArchitectureRuleSetProvider : RuleSetProvider {

    /**
     * Wraps the companion's string constant in detekt's RuleSetId type once, when the provider is
     * constructed, so every call to instance() reuses this same value instead of building a new id
     * from the string. The getter detekt sees and the id stored in each RuleSet therefore hold the
     * same value, as long as this property keeps being derived from RULE_SET_ID.
     */
    override val ruleSetId: RuleSetId = RuleSetId(RULE_SET_ID)

    /**
     * Passing ruleSetId keeps the provider and its RuleSet on the same id.
     */
    override fun instance(): RuleSet = RuleSet(ruleSetId, RULES)

    /**
     * The id and the factory list are created once, when the class is initialised, and every
     * provider instance and every RuleSet returned by instance() gets that same list object rather
     * than a fresh copy. RULE_SET_ID is a public const, so other code can refer to the id at
     * compile time without creating a provider. RULES is private, so this provider is the only way
     * other code gets the list. The entries are kept in alphabetical order by rule name, which
     * makes it easy to see whether a rule is already listed before adding it again.
     */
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
            ::ArgumentPerLine,
            ::BareIdentifier,
            ::BooleanOperatorWrapping,
            ::BridgeCleanup,
            ::CallbackDeclaration,
            ::CallbackFlowShape,
            ::CalleeBeforeCaller,
            ::ClockSystemOutsideDi,
            ::CompanionFactoryFunction,
            ::ComposableFileType,
            ::ComposableName,
            ::ComposableWhenBranch,
            ::ComposeConstantCase,
            ::ConstantOutsideCompanion,
            ::ConstructorDefaultDependency,
            ::DataClassDefaultValue,
            ::DeclarationOrder,
            ::DiModuleLifecycle,
            ::DurationOverloadCall,
            ::ExplicitInvoke,
            ::ExpressionBodyOnOneLine,
            ::FunctionVerb,
            ::GetOrThrowInMain,
            ::GuardIfBraces,
            ::HardcodedDispatcher,
            ::ImplementationName,
            ::ImplicitItParameter,
            ::ImpureUpdateLambda,
            ::KDocFiller,
            ::KDocHtmlTag,
            ::KindNameInPackage,
            ::LambdaSingleIfGuard,
            ::LocalOrInnerClass,
            ::MutableStateFlowEmit,
            ::NamespaceObject,
            ::NonComposableFileInComposable,
            ::OneTypeFamilyPerFile,
            ::OperatorBeforeTrailingCall,
            ::PreviewBlockLast,
            ::PropertyAsFunction,
            ::PropertyReadBeforeDeclaration,
            ::RememberInName,
            ::ResultConsumption,
            ::RolelessClassName,
            ::RootModuleConstruction,
            ::RunBlockingInTest,
            ::RunBlockingOutsideBoundary,
            ::RunCatchingCancellation,
            ::RunTestResult,
            ::SharedFlowEvent,
            ::SingleJobLaunchMode,
            ::StateFlowTimeout,
            ::SystemTimeCall,
            ::TestFunctionName,
            ::ThemeObjectFunction,
            ::ThreadPrimitive,
            ::ThrowInsideRunCatching,
            ::TimeAsPrimitive,
            ::TrivialLambdaReference,
            ::TryCatchCancellation,
        )
    }
}
