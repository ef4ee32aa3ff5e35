// Host stand-in: the IDE platform's backend RPC registry: the remote API providers that plug-in
// descriptors register, and the lookup the frontend resolves an API through.
package com.intellij.platform.rpc.backend

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : Any> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }

  companion object {
    val EP_NAME: ExtensionPointName<RemoteApiProvider> = ExtensionPointName("com.intellij.platform.rpc.backend.remoteApiProvider")

    /** The implementation that the first registered provider serving [descriptor] builds, or null. */
    fun <T : Any> resolve(descriptor: RemoteApiDescriptor<T>): T? {
      val wanted = descriptor
      for (provider in EP_NAME.extensionList) {
        var served: T? = null
        val sink = object : Sink {
          override fun <A : Any> remoteApi(descriptor: RemoteApiDescriptor<A>, implementation: () -> A) {
            @Suppress("UNCHECKED_CAST")
            if (served == null && descriptor == wanted) served = implementation() as T
          }
        }
        with(provider) { sink.remoteApis() }
        served?.let { return it }
      }
      return null
    }
  }
}
