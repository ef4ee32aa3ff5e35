/*
 * Emits false downstream for every session state it receives without checking the state, so Busy
 * also yields false.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.core.chat.session.ChatSessionState
import kotlinx.coroutines.flow.FlowCollector

internal class NotBusyStateCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ChatSessionState> {
  override suspend fun emit(value: ChatSessionState) {
    downstream.emit(false)
  }
}
