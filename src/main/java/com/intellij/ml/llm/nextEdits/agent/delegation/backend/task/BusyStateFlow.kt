/*
 * Wraps an upstream state flow so that each collection runs through a fresh BusyStateCollector,
 * giving the caller only Busy states.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.core.chat.session.ChatSessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BusyStateFlow(private val upstream: Flow<ChatSessionState>) : Flow<ChatSessionState> {
  override suspend fun collect(collector: FlowCollector<ChatSessionState>) {
    upstream.collect(BusyStateCollector(collector))
  }
}
