package ru.selvinia.klibs.rules.konsist.ownership.konsist

import java.io.File
import ru.selvinia.klibs.rules.konsist.ownership.model.OwnershipUnit

/**
 * The API ownership report that ApiOwnershipReportTask runs: takes the unit metadata file and the
 * report path, and writes a line per api declaration whose sole consumer is its sibling impl unit.
 */
object ApiOwnershipCli {

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size == 2) { "Usage: ApiOwnershipCli <unit metadata> <report>" }
        val units = File(args[0]).readLines().filter(String::isNotBlank).map(OwnershipUnit::parse)
        val report = File(args[1]).absoluteFile
        report.parentFile.mkdirs()
        report.writeText(ApiOwnership(units).findSoleConsumers().joinToString(separator = "") { "${it.toLine()}\n" })
    }
}
