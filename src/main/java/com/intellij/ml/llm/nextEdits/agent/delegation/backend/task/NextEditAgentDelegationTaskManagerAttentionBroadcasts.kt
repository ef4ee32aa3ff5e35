/*
 * Forwards a task's session to the manager's attention-transition publisher, adding no logic of
 * its own.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskId
import com.intellij.ml.llm.chat.session.FrontendSession

/**
 * Publishes the attention transitions of [session] for [taskId] via
 * [NextEditAgentDelegationTaskManager.broadcastAttentionTransitions].
 */
internal suspend fun NextEditAgentDelegationTaskManager.runAttentionBroadcasts(
    taskId: NextEditAgentDelegationTaskId,
    session: FrontendSession,
) {
    // This function suspends only as long as the delegated call does, and returns as soon as it
    // returns.
    broadcastAttentionTransitions(taskId, session)
}
