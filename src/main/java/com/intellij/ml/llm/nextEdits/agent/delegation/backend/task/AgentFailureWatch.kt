package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskOutcome

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [failureFlags] and records every value in [failureSeen]; emits no outcomes itself.
 */
internal suspend fun FlowCollector<NextEditAgentDelegationTaskOutcome>.watchAgentFailure(
  failureFlags: Flow<Boolean>,
  failureSeen: AtomicBoolean,
) {
  // Suspends for as long as failureFlags keeps emitting and returns when it completes; an empty
  // flow leaves failureSeen unchanged.
  failureFlags.collect(FailureSeenCollector(this, failureSeen))
}
