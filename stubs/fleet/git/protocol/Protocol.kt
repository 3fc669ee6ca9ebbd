// Stand-in for the host editor's API: what git services answer.
package fleet.git.protocol

import java.nio.file.Path

interface GitLockApi {
  suspend fun lock(id: String)

  suspend fun unlock(id: String)
}

sealed interface DiscoveryResult {
  data class Repository(val worktree: Path, val gitDirPath: Path) : DiscoveryResult

  data class Failure(val worktree: Path, val error: String) : DiscoveryResult
}
