// Host stand-in: the LLM client library's request attributes, typed values under typed keys.
package ai.grazie.utils.attributes

class Attributes(val values: Map<Key<*>, Value> = emptyMap()) {
  data class Key<T : Value>(val name: String)

  sealed interface Value {
    data class Double(val value: kotlin.Double) : Value
    data class Long(val value: kotlin.Long) : Value
    data class Text(val value: String) : Value
  }

  /** These attributes with [value] under [key]. */
  fun <T : Value> put(key: Key<T>, value: T): Attributes = Attributes(values + (key to value))
}
