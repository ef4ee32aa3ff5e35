// Host stand-in: the LLM client library's id of the prompt a request is made for.
package ai.grazie.model.llm.prompt

data class LLMPromptID(val id: String)
