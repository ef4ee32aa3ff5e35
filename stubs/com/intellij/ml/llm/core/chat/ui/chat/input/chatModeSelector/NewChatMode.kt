// Host stand-in: the assistant's chat modes that a new chat can start in.
package com.intellij.ml.llm.core.chat.ui.chat.input.chatModeSelector

import com.intellij.ml.llm.core.chat.ui.AgentModel

sealed interface NewChatMode {
  /** A chat in which [agentModel] works as an agent. */
  data class Agent(val agentModel: AgentModel) : NewChatMode
}
