// Stand-in for the host editor's API: descriptors of the APIs that services serve.
package fleet.rpc

import kotlin.reflect.KClass

class RemoteApiDescriptor<T : Any>(val api: KClass<T>)

inline fun <reified T : Any> remoteApiDescriptor() = RemoteApiDescriptor(T::class)
