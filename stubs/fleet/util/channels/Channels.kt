// Stand-in for the host editor's API: a channel closed after its block.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel

inline fun <E, R> Channel<E>.use(block: (Channel<E>) -> R): R =
  try {
    block(this)
  }
  finally {
    close()
  }
