/*
 * Integration tests that start an in-process workspace over real git repositories, built in a
 * temporary directory, and check the workspace plug-in: its lock service, repository discovery and
 * statuses, removal of repositories that vanish or lose their discoverers, and index refreshes.
 * Each test creates its repositories with the git command line, then runs its checks inside
 * withWorkspace. That helper starts the workspace, bounds the checks with a timeout and cancels
 * the workspace's coroutines afterwards. Discovery and refresh run in the background, so checks
 * either wait on store changes with waitFor or poll git's own diff-files output.
 */
package fleet.git.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.store
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.frontend.FrontendFocusedEntity
import fleet.common.fs.findWorkspaceRootEntity
import fleet.common.fs.lookupProjectRoot
import fleet.common.reports
import fleet.git.common.GitReports
import fleet.git.common.RepositoryDiscoveryState
import fleet.git.common.RepositoryDiscoveryStatus.Failed
import fleet.git.common.RepositoryDiscoveryStatus.Found
import fleet.git.common.RepositoryDiscoveryStatus.InProgress
import fleet.git.common.RepositoryDiscoveryStatus.NotFound
import fleet.git.common.SharedRepositoryEntity
import fleet.git.protocol.GitLockApi
import fleet.host.localHost
import fleet.host.startWorkspace
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.workspace.topology.workspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteIfExists
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class GitWorkspaceTest {
  /**
   * Every repository and workspace root of a test lives under this directory, and deleteDir
   * removes it after each test.
   */
  private val dir = createTempDirectory("git-workspace")
  private val root = dir.resolve("root")

  @AfterTest
  fun deleteDir() {
    dir.toFile().deleteRecursively()
  }

  /**
   * The name and email given with -c let commit run without any user config. Stderr is merged into
   * the output so that failures appear there too. The output is read to its end before waitFor, so
   * a full pipe cannot block the process.
   */
  private fun git(dir: Path, vararg args: String) =
    ProcessBuilder("git", "-C", "$dir", "-c", "user.name=test", "-c", "user.email=test@test", *args).redirectErrorStream(true)
      .start().run { inputStream.reader().readText().trim().also { waitFor() } }

  /** A repository with a committed file whose time is newer than the index's, so that diff-files lists it. */
  private fun repository(path: Path) = path.also {
    it.createDirectories()
    git(it, "init", "-q")
    it.resolve("f.txt").writeText("x")
    git(it, "add", "f.txt")
    git(it, "commit", "-qm", "f")
    touch(it)
  }

  /**
   * Moving f.txt's modification time 5000 ms ahead makes its stat data differ from the index
   * entry, so diff-files lists it until the index is refreshed.
   */
  private fun touch(repository: Path) = repository.resolve("f.txt").toFile().run { setLastModified(lastModified() + 5000) }

  private suspend fun awaitRefreshed(repository: Path) {
    // Polls every 200 ms until diff-files prints nothing, that is, until the plug-in has refreshed
    // the index; the timeout in withWorkspace bounds the wait.
    while (git(repository, "diff-files", "--name-only").isNotEmpty()) delay(200)
  }

  private fun withWorkspace(vararg paths: Path, settings: Map<String, String> = emptyMap(), focused: Boolean = true,
                            check: suspend CoroutineScope.() -> Unit) = runBlocking {
    // A child of runBlocking's job, so cancelling it stops the workspace's endless polling
    // coroutines without cancelling runBlocking itself. Without the cancel in finally, runBlocking
    // would wait on those children forever.
    val scope = CoroutineScope(coroutineContext + Job(coroutineContext.job))
    startWorkspace(scope, paths.toList(), settings, focused)
    try {
      withTimeout(30_000) { check() }
    }
    finally {
      scope.cancel()
    }
  }

  /**
   * Uses the single discovery-state entity, which maps each discovered address to its status.
   */
  private fun status() = RepositoryDiscoveryState.single().repositoryStatus
  private fun repositoryAt(path: Path) = SharedRepositoryEntity.byWorktree(FileAddress(localHost, path))
  /**
   * The !! throws if no workspace root contains root, so tests call it only once discovery has
   * run.
   */
  private fun rootEntity() = findWorkspaceRootEntity(FileAddress(localHost, root))!!

  @Test
  fun `the lock API that the plug-in registers holds an id until it is unlocked`() = withWorkspace {
    // No paths were given, so nothing has been discovered yet.
    assertEquals(emptyMap(), status())
    assertTrue(store.registered.containsAll(listOf(SharedRepositoryEntity, RepositoryDiscoveryState)))
    val locks = workspace.services[GitLockApi::class] as GitLockApi
    locks.lock("a")
    val waiting = launch { locks.lock("a") }
    // Another id is not held by "a", so this returns at once while the launched lock("a") still
    // waits.
    locks.lock("b")
    delay(100)
    assertTrue(waiting.isActive)
    locks.unlock("a")
    waiting.join()
    assertSame(getOrCreateLock("a"), getOrCreateLock("a"))
    // Expects one lock entity per distinct id, "a" and "b".
    assertEquals(2, byEntityType(GitLockEntity::class).size)
  }

  @Test
  fun `discovery finds repositories, none, and failures`() {
    repository(root.resolve("a"))
    repository(root.resolve("b"))
    // An empty .git directory makes git rev-parse fail with "not a git repository", which the test
    // expects in the status of root/broken.
    root.resolve("broken/.git").createDirectories()
    val empty = dir.resolve("empty").createDirectories()
    val missing = dir.resolve("missing")
    val onlyBroken = dir.resolve("only").also { it.resolve("broken/.git").createDirectories() }
    withWorkspace(root, empty, missing, onlyBroken) {
      // Waits until five statuses have left InProgress: the four roots plus the failure under
      // root/broken.
      waitFor { status().values.count { it != InProgress } == 5 }
      assertEquals(Found, status()[rootEntity().dirAddress])
      assertEquals(NotFound, status()[FileAddress(localHost, empty)])
      // A root that does not exist fails with its path as the message.
      assertEquals(Failed(missing.toString()), status()[FileAddress(localHost, missing)])
      assertTrue((status()[FileAddress(localHost, root.resolve("broken"))] as Failed).message!!.contains("not a git repository"))
      for (name in listOf("a", "b")) {
        val repository = repositoryAt(root.resolve(name))!!
        assertEquals(setOf(rootEntity()), repository.discoverers)
        // Each repository's worktree is expected to be marked as a project root for the label
        // git_status_worker_cli, related to the workspace root that found it.
        assertEquals(rootEntity(), lookupProjectRoot(repository.worktree, "git_status_worker_cli")!!.workspaceRootRelations.single().workspaceRoot)
      }
      with(GitReports) {
        for (report in listOf(timeToRepositoryDiscoveryWorkerRequest, timeToRepositoryDiscoveryStart,
                              timeToFirstRepositoryDiscoveryResult, overallTimeToFirstRepositoryDiscoveryResult)) {
          assertTrue(reports.getValue(report).isNotEmpty())
        }
      }
      // A root that vanishes after discovery is expected to fail the same way as one that never
      // existed.
      onlyBroken.toFile().deleteRecursively()
      waitFor { status()[FileAddress(localHost, onlyBroken)] == Failed(onlyBroken.toString()) }
    }
  }

  @Test
  fun `a repository removed under a root is reaped`() {
    val a = repository(root.resolve("a"))
    withWorkspace(root) {
      waitFor { repositoryAt(a) != null }
      a.toFile().deleteRecursively()
      waitFor { repositoryAt(a) == null }
      // The project root entity stays after the repository goes, but it loses its relation to the
      // workspace root.
      assertEquals(emptyList(), lookupProjectRoot(FileAddress(localHost, a), "git_status_worker_cli")!!.workspaceRootRelations)
    }
  }

  @Test
  fun `a document outside the roots discovers its repository until it is closed`() {
    val inRoot = repository(root.resolve("a")).resolve("f.txt")
    val outside = repository(dir.resolve("outside"))
    val loose = dir.resolve("loose.txt").also { it.writeText("x") }
    // Four kinds of path: a root, a document inside a repository in the root, a document in a
    // repository outside the roots, and a document in no repository.
    withWorkspace(root, inRoot, outside.resolve("f.txt"), loose) {
      waitFor { repositoryAt(outside) != null && repositoryAt(inRoot.parent) != null }
      // Gives the one-second discovery polls time to run again, so that any extra discoverer or
      // repository would appear before the checks.
      delay(1500)
      assertEquals(setOf(rootEntity()), repositoryAt(inRoot.parent)!!.discoverers)
      // The loose document adds no repository.
      assertEquals(2, byEntityType(SharedRepositoryEntity::class).size)
      val document = repositoryAt(outside)!!.discoverers.single() as DocumentEntity
      assertEquals(outside.resolve("f.txt"), document.file!!.fileAddress.path)
      // Deleting the document also drops it from the repository's discoverers, so the repository
      // is left with none and is removed.
      change { delete(document) }
      waitFor { repositoryAt(outside) == null }
    }
  }

  @Test
  fun `the index is refreshed at the start, and again after a failure once a file changes`() {
    val a = repository(root.resolve("a"))
    withWorkspace(root) {
      awaitRefreshed(a)
      // While index.lock exists, git cannot write the index, so the refresh triggered by the next
      // file change fails.
      val lock = a.resolve(".git/index.lock").also { it.writeText("") }
      touch(a)
      delay(3000)
      // The failed refresh leaves f.txt listed after 3 s.
      assertEquals("f.txt", git(a, "diff-files", "--name-only"))
      lock.deleteIfExists()
      // A new file change is needed after the lock is gone; the test expects the refresh to be
      // retried only then.
      touch(a)
      awaitRefreshed(a)
    }
  }

  @Test
  fun `the refresh is held back with the setting off, and until a frontend has focus`() {
    val a = repository(root.resolve("a"))
    val b = repository(dir.resolve("b/b"))
    // The root is dir/b rather than dir, so that the repository at root/a stays outside this
    // workspace.
    withWorkspace(dir.resolve("b"), settings = mapOf("git.autoRefreshIndex" to "false")) {
      waitFor { repositoryAt(b) != null }
      delay(2500)
      assertEquals("f.txt", git(b, "diff-files", "--name-only"))
    }
    withWorkspace(root, focused = false) {
      waitFor { repositoryAt(a) != null }
      delay(2500)
      assertEquals("f.txt", git(a, "diff-files", "--name-only"))
      // Giving the frontend focus releases the held-back refresh.
      change { byEntityType(FrontendFocusedEntity::class).single().focused = true }
      awaitRefreshed(a)
    }
  }
}
