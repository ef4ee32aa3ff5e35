// Host stand-in: the IDE platform's application-wide RPC topics: each broadcast event reaches every
// subscriber, in order.
package com.intellij.platform.rpc.topics

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class ApplicationRemoteTopic<E : Any>(val id: String) {
  internal val subscribers = CopyOnWriteArrayList<(E) -> Unit>()

  /** Delivers each event broadcast from now on to [listener], until [parentDisposable] is disposed. */
  fun subscribe(parentDisposable: Disposable, listener: (E) -> Unit) {
    subscribers += listener
    Disposer.register(parentDisposable) { subscribers -= listener }
  }
}

fun <E : Any> ApplicationRemoteTopic<E>.broadcast(event: E) {
  subscribers.forEach { it(event) }
}
