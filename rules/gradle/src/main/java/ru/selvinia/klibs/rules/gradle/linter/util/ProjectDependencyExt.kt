/*
 * Turns a Gradle project dependency into a unit reference built from the dependency's path.
 */
package ru.selvinia.klibs.rules.gradle.linter.util

import org.gradle.api.artifacts.ProjectDependency
import ru.selvinia.klibs.rules.core.unit.model.UnitReference

internal fun ProjectDependency.toUnitReference(): UnitReference = UnitReference(path)
