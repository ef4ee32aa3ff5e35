/*
 * Filters an untyped upstream flow through FailureEventCollector, so collectors receive only
 * failure events, still typed as Any?.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FailureEventFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    upstream.collect(FailureEventCollector(collector))
  }
}
