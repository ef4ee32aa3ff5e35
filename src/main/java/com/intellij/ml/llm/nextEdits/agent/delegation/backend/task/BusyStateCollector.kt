/*
 * Forwards a chat session state to the downstream collector only when it equals Busy; every other
 * state is dropped without emitting.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.core.chat.session.ChatSessionState
import kotlinx.coroutines.flow.FlowCollector

internal class BusyStateCollector(private val downstream: FlowCollector<ChatSessionState>) : FlowCollector<ChatSessionState> {
  override suspend fun emit(value: ChatSessionState) {
    if (value == ChatSessionState.Busy) {
      downstream.emit(value)
    }
  }
}
