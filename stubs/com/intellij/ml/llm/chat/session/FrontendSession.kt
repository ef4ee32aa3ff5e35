// Host stand-in: the assistant's frontend view of an agent chat session: its state, its events and
// the user's cancel.
package com.intellij.ml.llm.chat.session

import com.intellij.ml.llm.chat.shared.ChatSessionFailureEvent
import com.intellij.ml.llm.core.chat.session.ChatSessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface FrontendSession {
  val stateFlow: StateFlow<ChatSessionState>

  /** The session's events from the moment of collection on. */
  val eventsFlow: Flow<ChatSessionEvent>

  /** Emits each time the user cancels the session's turn. */
  fun cancellationSignal(): Flow<Unit>

  /** Ends the running turn, as the chat's stop button does. */
  fun cancel()
}

sealed interface ChatSessionEvent {
  /** The agent asks the user for input and waits. */
  data class UserInputRequested(val question: String) : ChatSessionEvent

  /** The user answered the agent. */
  data class UserInputReceived(val answer: String) : ChatSessionEvent

  /** The turn threw [error]. */
  data class Failed(val error: Throwable) : ChatSessionEvent, ChatSessionFailureEvent
}
