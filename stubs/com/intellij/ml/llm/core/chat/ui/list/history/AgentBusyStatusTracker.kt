// Host stand-in: the assistant's chat history tracker of an agent's status, fed with a session's
// events one by one.
package com.intellij.ml.llm.core.chat.ui.list.history

import com.intellij.ml.llm.chat.session.ChatSessionEvent
import com.intellij.ml.llm.chat.shared.ChatHistoryAgentStatus

class AgentBusyStatusTracker {
  private var status = ChatHistoryAgentStatus.NONE

  /** The status after [event]: the agent needs attention from its question until the user's reply. */
  fun updateEvent(event: ChatSessionEvent): ChatHistoryAgentStatus {
    status = when (event) {
      is ChatSessionEvent.UserInputRequested -> ChatHistoryAgentStatus.ATTENTION_NEEDED
      is ChatSessionEvent.UserInputReceived, is ChatSessionEvent.Failed -> ChatHistoryAgentStatus.NONE
    }
    return status
  }
}
