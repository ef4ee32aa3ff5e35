// Host stand-in: the IDE platform's services: created once per application or project on first
// request, with the constructor that takes (Project, CoroutineScope), either, or nothing; disposed,
// and their scope cancelled, with their owner.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.lang.reflect.Constructor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}

abstract class ComponentManager(val coroutineScope: CoroutineScope) : UserDataHolderBase(), Disposable {
  private val services = LinkedHashMap<Class<*>, Any>()

  @Volatile
  var isDisposed: Boolean = false
    private set

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    check(!isDisposed) { "$this is disposed" }
    services[serviceClass]?.let { return it as T }
    val created = instantiate(serviceClass)
    services[serviceClass] = created
    created
  }

  private fun <T : Any> instantiate(serviceClass: Class<T>): T {
    val constructor = serviceClass.constructors.firstOrNull { c ->
      c.parameterTypes.all { it == Project::class.java || it == CoroutineScope::class.java }
    } ?: serviceClass.getDeclaredConstructor()
    constructor.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return (constructor as Constructor<T>).newInstance(*constructor.parameterTypes.map {
      if (it == CoroutineScope::class.java) CoroutineScope(SupervisorJob(coroutineScope.coroutineContext.job)) else this
    }.toTypedArray())
  }

  /** Cancels the owner's coroutines and waits for them, then disposes its services. */
  override fun dispose() {
    runBlocking { coroutineScope.coroutineContext.job.cancelAndJoin() }
    val created = synchronized(services) {
      isDisposed = true
      services.values.toList().asReversed()
    }
    created.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
  }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

suspend inline fun <reified T : Any> Project.serviceAsync(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
