package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskOutcome

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores each received value in [failureSeen]; nothing is forwarded to [downstream].
 */
internal class FailureSeenCollector(
  private val downstream: FlowCollector<NextEditAgentDelegationTaskOutcome>,
  private val failureSeen: AtomicBoolean,
) : FlowCollector<Boolean> {

  override suspend fun emit(value: Boolean) {
    // Only the latest value is kept, so a later false overwrites an earlier true; downstream is
    // held but never emitted to.
    failureSeen.set(value)
  }
}
