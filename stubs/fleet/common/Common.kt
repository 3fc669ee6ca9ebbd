// Stand-in for the host editor's API: file entities, shared progress and reports.
package fleet.common

import fleet.api.FileAddress
import fleet.common.topology.HostService
import fleet.kernel.plugins.ContributionScope
import mu.KotlinLogging
import java.nio.file.Path

private val logger = KotlinLogging.logger {}

class FileEntity(val fileAddress: FileAddress)

fun HostService.fileAddress(path: Path) = FileAddress(hostId, path)

suspend fun <T> withSharedProgress(title: String, description: String, body: suspend () -> T): T {
  logger.info("$title: $description")
  return body()
}

class Report(val name: String)

/** The values logged on each registered report. */
val reports = HashMap<Report, MutableList<Long>>()

fun ContributionScope.registerReports(vararg report: Report) = report.forEach { reports[it] = mutableListOf() }

fun log(report: Report, value: Long) {
  reports.getValue(report) += value
  logger.info("${report.name}: $value")
}
