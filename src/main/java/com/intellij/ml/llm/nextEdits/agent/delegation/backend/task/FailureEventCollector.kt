/*
 * Forwards only values that are ChatSessionFailureEvent instances downstream; any other value,
 * including null, is dropped.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.chat.shared.ChatSessionFailureEvent
import kotlinx.coroutines.flow.FlowCollector

internal class FailureEventCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    if (value is ChatSessionFailureEvent) {
      downstream.emit(value)
    }
  }
}
