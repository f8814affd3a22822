/*
 * Gradle DSL extension holding linter settings: lazy properties for the root package and the word
 * and class sets, plus unit role, unit kind and product kind declared through methods. Each
 * declaring method keeps its value once and throws IllegalArgumentException when a later call
 * gives a different value, while repeating the same value is accepted. unit and unitKind both
 * write configuredUnitKind, so they must agree in whichever order they are called.
 */
package ru.selvinia.klibs.rules.gradle.linter.extension.model

import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.core.unit.model.UnitPolicy
import ru.selvinia.klibs.rules.core.unit.model.UnitRole
import ru.selvinia.klibs.rules.core.unit.util.toPolicy

public abstract class LinterExtension {
    public abstract val rootPackage: Property<String>
    public abstract val entryPointWords: SetProperty<String>
    public abstract val technologyWords: SetProperty<String>
    public abstract val pluralConcepts: SetProperty<String>
    public abstract val platformClasses: SetProperty<String>
    public abstract val extensionKinds: SetProperty<String>

    /**
     * Private setters mean these are assigned only through the declaring methods below, which
     * enforce the consistency checks.
     */
    internal var configuredUnitPolicy: UnitPolicy? = null
        private set
    internal var configuredUnitKind: UnitKind? = null
        private set
    internal var configuredProductKind: ProductKind? = null
        private set

    /** Declares this project's architectural unit role. */
    public fun unit(value: UnitRole) {
        // The policy is derived from the role, so two roles of the same kind but with different
        // policies still fail the second check.
        val policy = value.toPolicy()
        require(configuredUnitKind == null || configuredUnitKind == value.kind) {
            "Conflicting linter unit roles: ${configuredUnitKind} and ${value.kind}"
        }
        require(configuredUnitPolicy == null || configuredUnitPolicy == policy) {
            "Conflicting linter.unit policies for ${value.kind}: ${configuredUnitPolicy} and $policy"
        }
        configuredUnitKind = value.kind
        configuredUnitPolicy = policy
    }

    public fun unitKind(value: UnitKind) {
        require(configuredUnitKind == null || configuredUnitKind == value) {
            "Conflicting linter.unitKind declarations: ${configuredUnitKind} and $value"
        }
        configuredUnitKind = value
    }

    public fun productKind(value: ProductKind) {
        require(configuredProductKind == null || configuredProductKind == value) {
            "Conflicting linter.productKind declarations: ${configuredProductKind} and $value"
        }
        configuredProductKind = value
    }
}
