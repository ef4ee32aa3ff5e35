// Host stand-in: the LLM client library's request parameter keys.
package ai.grazie.model.llm.parameters

import ai.grazie.utils.attributes.Attributes

object LLMParameters {
  val temperature = Attributes.Key<Attributes.Value.Double>("temperature")
  val length = Attributes.Key<Attributes.Value.Long>("length")
  val reasoningEffort = Attributes.Key<Attributes.Value.Text>("reasoning_effort")
}
