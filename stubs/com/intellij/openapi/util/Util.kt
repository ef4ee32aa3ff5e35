// Host stand-in: the IDE platform's small util types: text ranges, typed keys and user data.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.TYPE)
annotation class NlsSafe

data class TextRange(val startOffset: Int, val endOffset: Int) {
  init {
    require(startOffset in 0..endOffset) { "Invalid range [$startOffset, $endOffset)" }
  }

  val length: Int get() = endOffset - startOffset

  fun union(other: TextRange): TextRange =
    TextRange(minOf(startOffset, other.startOffset), maxOf(endOffset, other.endOffset))

  fun substring(text: String): String = text.substring(startOffset, endOffset)
}

class Key<T> private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
  /** Sets [newValue] only while the key holds [oldValue]; true when it did. */
  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean
}

open class UserDataHolderBase : UserDataHolderEx {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }

  override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = when {
    oldValue == null && newValue == null -> data[key] == null
    oldValue == null -> data.putIfAbsent(key, newValue as Any) == null
    newValue == null -> data.remove(key, oldValue)
    else -> data.replace(key, oldValue, newValue)
  }
}
