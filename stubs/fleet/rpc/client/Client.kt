// Stand-in for the host editor's API: in one process there is nothing remote to reconnect, so durable
// runs its body once.
package fleet.rpc.client

suspend fun <T> durable(body: suspend () -> T): T = body()
