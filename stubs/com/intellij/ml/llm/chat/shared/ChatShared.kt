// Host stand-in: the assistant's chat records shared by its frontend and backend: session ids,
// the agent status shown in the chat history, and the mark of failure events.
package com.intellij.ml.llm.chat.shared

data class ChatSessionId(val value: String)

/** What the chat history shows about a session's agent. */
enum class ChatHistoryAgentStatus { NONE, ATTENTION_NEEDED }

/** An event telling that a session's turn failed. */
interface ChatSessionFailureEvent
