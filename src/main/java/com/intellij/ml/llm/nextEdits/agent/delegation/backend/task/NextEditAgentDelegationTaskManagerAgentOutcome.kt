package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.core.chat.session.ChatSessionState
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskOutcome
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a single terminal outcome for the agent task: `Failed` if [failureSeen]
 * is set, otherwise `Success`.
 *
 * Phase 1: wait for the agent to start.
 * Phase 2: wait for `readyToFinish` stability.
 * Phase 3: emit.
 */
internal suspend fun NextEditAgentDelegationTaskManager.emitAgentOutcome(
    states: Flow<ChatSessionState>,
    readyToFinish: Flow<Boolean>,
    failureSeen: AtomicBoolean,
    collector: FlowCollector<NextEditAgentDelegationTaskOutcome>,
) {
    // The order matters: readyToFinish is awaited only after the agent has started, and the
    // outcome is emitted only after both.
    awaitAgentStarted(states)
    awaitStableReadyToFinish(readyToFinish)

    // failureSeen is read only after both waits return, so a failure flagged at any point while
    // the agent ran still turns the outcome into Failed.
    collector.emit(
        if (failureSeen.get()) NextEditAgentDelegationTaskOutcome.Failed
        else NextEditAgentDelegationTaskOutcome.Success
    )
}
