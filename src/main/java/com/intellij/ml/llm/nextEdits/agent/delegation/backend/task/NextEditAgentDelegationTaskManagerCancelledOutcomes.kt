package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskOutcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps each cancellation signal to [NextEditAgentDelegationTaskOutcome.Cancelled].
 */
internal fun cancelledOutcomes(
    upstream: Flow<Unit>,
): Flow<NextEditAgentDelegationTaskOutcome.Cancelled> =
    upstream.map { NextEditAgentDelegationTaskOutcome.Cancelled }
