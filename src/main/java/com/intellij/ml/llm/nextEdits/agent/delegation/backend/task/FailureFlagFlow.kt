/*
 * Turns a flow of failure events into a Boolean flow through FailureFlagCollector, emitting true
 * once per event and never emitting false.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.chat.shared.ChatSessionFailureEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FailureFlagFlow(private val upstream: Flow<ChatSessionFailureEvent>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(FailureFlagCollector(collector))
  }
}
