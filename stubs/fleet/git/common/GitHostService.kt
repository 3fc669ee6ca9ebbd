// Stand-in for the host editor's API: a host's git service, on the git command line.
package fleet.git.common

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.topology.HostService
import fleet.git.protocol.DiscoveryResult
import fleet.git.protocol.GitLockApi
import fleet.workspace.topology.workspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.exists

class GitResult(val exitCode: Int?, private val output: String) {
  fun combinedOutput() = output
}

/** git in [dir], without the user's or the system's config; [ceiling]: the directory git looks no higher than. */
private fun git(dir: Path, vararg args: String, ceiling: Path? = null): GitResult {
  val process = ProcessBuilder("git", "-C", dir.toString(), *args).redirectErrorStream(true).apply {
    environment() += mapOf("GIT_CONFIG_NOSYSTEM" to "1", "GIT_CONFIG_GLOBAL" to "/dev/null")
    if (ceiling != null) environment()["GIT_CEILING_DIRECTORIES"] = ceiling.toString()
  }.start()
  val output = process.inputStream.bufferedReader().readText()
  return GitResult(process.waitFor(), output.trim())
}

/** [scan]'s result now and again every second, scanned on the IO threads. */
private fun <T> poll(scan: () -> T) = flow {
  while (true) {
    emit(scan())
    delay(1000)
  }
}.flowOn(Dispatchers.IO)

/** The files and directories under [dir], outside .git. */
private fun filesOf(dir: Path) = dir.toFile().walk().onEnter { it.name != ".git" }

class GitHostService(override val hostId: HostId) : HostService {
  /** The repositories of the tree at [path]: each directory with a .git entry, as git sees it. */
  fun discoverRepositories(path: Path): Flow<List<DiscoveryResult>> = poll {
    if (!path.exists()) throw NoSuchFileException(path.toString())
    filesOf(path).filter { File(it, ".git").exists() }.map { it.toPath() }.map { dir ->
      val result = git(dir, "rev-parse", "--absolute-git-dir", ceiling = dir.parent)
      if (result.exitCode == 0) DiscoveryResult.Repository(dir, Path(result.combinedOutput()))
      else DiscoveryResult.Failure(dir, result.combinedOutput())
    }.toList()
  }.distinctUntilChanged()

  /** The repository that holds the file at [path], or null. */
  fun discoverRepositoryUp(path: Path): Flow<DiscoveryResult.Repository?> = poll {
    val result = git(path.parent, "rev-parse", "--show-toplevel", "--absolute-git-dir")
    result.combinedOutput().lines().takeIf { result.exitCode == 0 }?.let { DiscoveryResult.Repository(Path(it[0]), Path(it[1])) }
  }

  /** An event whenever a file of the worktree at [path] changes, outside .git. */
  fun updateIndexEvents(path: Path): Flow<Unit> =
    poll { filesOf(path).associate { it.path to it.lastModified() } }.distinctUntilChanged().drop(1).map { }
}

object Git {
  suspend fun exec(command: String, args: List<String>, worktree: FileAddress, control: Channel<String>) =
    withContext(Dispatchers.IO) { git(worktree.path, command, *args.toTypedArray()) }
}

suspend fun <T> withGit(worktree: FileAddress, body: suspend (Git) -> T): T = body(Git)

/** Runs [body] holding the lock of the repository's worktree, taken through the workspace's GitLockApi. */
suspend fun <T> withLocked(repository: SharedRepositoryEntity, body: suspend () -> T): T {
  val locks = workspace.services[GitLockApi::class] as GitLockApi
  val id = repository.worktree.toString()
  locks.lock(id)
  try {
    return body()
  }
  finally {
    locks.unlock(id)
  }
}
