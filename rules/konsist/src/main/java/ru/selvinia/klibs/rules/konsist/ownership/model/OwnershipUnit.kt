package ru.selvinia.klibs.rules.konsist.ownership.model

import java.io.File
import ru.selvinia.klibs.rules.core.unit.model.UnitContext
import ru.selvinia.klibs.rules.core.unit.util.toUnitContext

/** One unit of the ownership metadata: its project path and its unit context. */
data class OwnershipUnit(
    val path: String,
    val context: UnitContext,
) {
    /** The path the unit sits in, so ":feature:api" gives ":feature". */
    val parentPath: String get() = path.substringBeforeLast(':')

    /** The existing source directories of the non-test compilations. */
    val productionDirectories: List<File>
        get() = context.compilations
            .filterNot(UnitContext.Compilation::test)
            .flatMap { compilation -> compilation.sourceSets.values.flatten() }
            .distinct()
            .map(::File)
            .filter(File::isDirectory)

    companion object {
        /** Reads "path<TAB>project directory<TAB>encoded context"; the directory is not needed. */
        fun parse(line: String): OwnershipUnit {
            val fields = line.split('\t')
            return OwnershipUnit(fields[0], fields[2].toUnitContext())
        }
    }
}
