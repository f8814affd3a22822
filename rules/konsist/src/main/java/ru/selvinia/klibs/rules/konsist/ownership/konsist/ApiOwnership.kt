/*
 * Reads every unit's production files once. For each api unit that has an impl sibling under the
 * same parent path, it keeps the public top-level names of the api's files whose only user among
 * the other units is that impl. Uses inside the api unit itself are ignored, because only other
 * units count as users.
 */
package ru.selvinia.klibs.rules.konsist.ownership.konsist

import com.lemonappdev.konsist.api.Konsist
import com.lemonappdev.konsist.api.declaration.KoFileDeclaration
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.konsist.ownership.model.OwnershipUnit
import ru.selvinia.klibs.rules.konsist.ownership.model.SoleConsumer
import ru.selvinia.klibs.rules.konsist.ownership.util.findPublicNames
import ru.selvinia.klibs.rules.konsist.ownership.util.packageName
import ru.selvinia.klibs.rules.konsist.ownership.util.uses

/**
 * Finds the public declarations of each api unit's production sources whose only user among the
 * other units' production sources is the impl unit beside it (same parent path). An unused
 * declaration is not reported.
 */
class ApiOwnership(private val units: List<OwnershipUnit>) {

    private fun OwnershipUnit.readFiles(): List<KoFileDeclaration> {
        val directories = productionDirectories.map { directory -> directory.absolutePath }
        if (directories.isEmpty()) return emptyList()
        return Konsist.scopeFromExternalDirectories(directories).files
    }

    fun findSoleConsumers(): List<SoleConsumer> {
        // Keyed by unit path, so each unit's files are read once however many api units look them
        // up.
        val filesByUnit = units.associate { unit -> unit.path to unit.readFiles() }
        // The first IMPL unit with the api's parent path is taken, and an api unit without one
        // adds nothing.
        return units.filter { unit -> unit.context.kind == UnitKind.API }.flatMap { api ->
            val impl = units.firstOrNull { unit ->
                unit.context.kind == UnitKind.IMPL && unit.path != api.path && unit.parentPath == api.parentPath
            } ?: return@flatMap emptyList()
            val others = units.filter { unit -> unit.path != api.path }
            filesByUnit.getValue(api.path).flatMap { file ->
                file.findPublicNames()
                    .filter { name ->
                        val users = others.filter { other ->
                            filesByUnit.getValue(other.path).any { consumer -> consumer.uses(file.packageName, name) }
                        }
                        // singleOrNull is null for zero or several users, so a name used by both
                        // :shop:impl and :shop:fake, or by no unit at all, is dropped.
                        users.singleOrNull() == impl
                    }
                    .map { name ->
                        val declaration = listOf(file.packageName, name).filter(String::isNotEmpty).joinToString(".")
                        // Package com.shop and name Cart give com.shop.Cart; a file without a
                        // package gives just Cart.
                        SoleConsumer(api.path, declaration, impl.path, file.path)
                    }
            }
        }
    }
}
