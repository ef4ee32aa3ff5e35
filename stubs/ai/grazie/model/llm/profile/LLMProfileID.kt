// Host stand-in: the LLM client library's model (profile) id.
package ai.grazie.model.llm.profile

data class LLMProfileID(val id: String)
