// Stand-in for the host editor's API: a Result of a body, cancellation rethrown.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

suspend fun <T> catching(body: suspend () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
