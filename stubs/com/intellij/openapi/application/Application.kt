// Host stand-in: the IDE application: its read-write lock, its services, and the plug-in
// descriptors it loads from the class path when it starts.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.extensions.PluginDescriptors
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class Application internal constructor() : ComponentManager(CoroutineScope(SupervisorJob() + Dispatchers.Default)) {
  /** Off, as in a running IDE; the module's classes skip their work in unit-test mode. */
  @Volatile
  var isUnitTestMode: Boolean = false

  private val lock = ReentrantReadWriteLock()

  val isReadAccessAllowed: Boolean get() = lock.readHoldCount > 0 || lock.isWriteLockedByCurrentThread

  val isWriteAccessAllowed: Boolean get() = lock.isWriteLockedByCurrentThread

  fun <T> runReadAction(action: () -> T): T {
    lock.readLock().lock()
    try {
      return action()
    }
    finally {
      lock.readLock().unlock()
    }
  }

  fun <T> runWriteAction(action: () -> T): T {
    check(lock.readHoldCount == 0) { "Write access is not allowed inside a read action" }
    lock.writeLock().lock()
    try {
      return action()
    }
    finally {
      lock.writeLock().unlock()
    }
  }
}

object ApplicationManager {
  /**
   * Created on first call here; the IDE creates the application itself at startup.
   */
  private val instance: Application by lazy {
    PluginDescriptors.load()
    com.intellij.lang.kotlin.KotlinLanguage.register()
    Application()
  }

  fun getApplication(): Application = instance
}
