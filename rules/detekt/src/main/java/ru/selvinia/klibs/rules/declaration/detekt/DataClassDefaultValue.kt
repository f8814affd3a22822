package ru.selvinia.klibs.rules.declaration.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import dev.detekt.psi.hasAnnotation
import org.jetbrains.kotlin.psi.KtClass

/**
 * A data class declares no default parameter values.
 * Reported: any primary constructor parameter of a non-`@Serializable` data class with a default value.
 */
class DataClassDefaultValue(config: Config) : Rule(config, DESCRIPTION) {

    override fun visitClass(klass: KtClass) {
        super.visitClass(klass)
        if (!klass.isData()) return
        // Matched by the annotation's short name, so any annotation named `Serializable` exempts
        // the class.
        if (klass.hasAnnotation(SERIALIZABLE)) return
        // Only the primary constructor is checked, with one finding per defaulted parameter.
        // Defaults in secondary constructors are not inspected.
        for (parameter in klass.primaryConstructorParameters.filter { it.hasDefaultValue() }) {
            report(
                Finding(
                    Entity.from(parameter),
                    "Remove the default of '${parameter.name}' and pass the value from the caller.",
                ),
            )
        }
    }

    private companion object {

        /**
         * A data class with this annotation is exempt.
         */
        const val SERIALIZABLE = "Serializable"
        const val DESCRIPTION = "A data class that is not @Serializable has no default constructor values."
    }
}
