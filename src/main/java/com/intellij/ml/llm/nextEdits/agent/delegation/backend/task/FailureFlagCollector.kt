/*
 * Maps each incoming failure event to a true flag downstream without reading the event, so one
 * event yields one true.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.chat.shared.ChatSessionFailureEvent
import kotlinx.coroutines.flow.FlowCollector

internal class FailureFlagCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ChatSessionFailureEvent> {
  override suspend fun emit(value: ChatSessionFailureEvent) {
    downstream.emit(true)
  }
}
