// Host stand-in: the IDE platform's Logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CancellationException
import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun debug(message: String, t: Throwable? = null) = delegate.log(Level.FINE, message, t)
  fun info(message: String) = delegate.info(message)
  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)
  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  companion object {
    fun getInstance(category: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/** Rethrows cancellation, which must never be logged or swallowed as a failure. */
fun rethrowControlFlowException(e: Throwable) {
  // Only cancellation is rethrown here; the platform's version also rethrows its
  // ControlFlowException marker exceptions.
  if (e is CancellationException) throw e
}

@JvmName("rethrowThisControlFlowException")
fun Throwable.rethrowControlFlowException() = rethrowControlFlowException(this)
