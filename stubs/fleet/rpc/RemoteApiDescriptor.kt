// Host stand-in: the RPC library's remote API descriptors, naming an API by its interface.
package fleet.rpc

data class RemoteApiDescriptor<T : Any>(val apiClass: Class<T>)

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class.java)
