// Host stand-in: the IDE platform's registry: the defaults that plug-in descriptors declare as
// registryKey entries, and the values set at run time.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.PluginDescriptors
import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  private val rawValue: String
    get() = Registry.values[key] ?: Registry.defaultValue(key)
      ?: throw MissingResourceException("Registry key $key is not declared", "Registry", key)

  fun asBoolean(): Boolean = rawValue.toBoolean()
  fun asInteger(): Int = rawValue.trim().toInt()
  fun asString(): String = rawValue

  fun setValue(value: Boolean) = setValue(value.toString())
  fun setValue(value: Int) = setValue(value.toString())
  /**
   * Stores only; the platform's RegistryValue also notifies its change listeners.
   */
  fun setValue(value: String) {
    Registry.values[key] = value
  }

  fun resetToDefault() {
    Registry.values.remove(key)
  }
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()

  /**
   * Reads only registryKey entries here; the platform also takes defaults from its
   * registry.properties bundle.
   */
  internal fun defaultValue(key: String): String? =
    PluginDescriptors.entries("com.intellij.registryKey").firstOrNull { it.attributes["key"] == key }?.attributes?.get("defaultValue")

  fun get(key: String): RegistryValue = RegistryValue(key)

  fun `is`(key: String): Boolean = get(key).asBoolean()

  fun `is`(key: String, defaultValue: Boolean): Boolean = (values[key] ?: defaultValue(key))?.toBoolean() ?: defaultValue

  fun intValue(key: String, defaultValue: Int): Int = (values[key] ?: defaultValue(key))?.trim()?.toIntOrNull() ?: defaultValue

  fun stringValue(key: String): String = get(key).asString()
}
