package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskId
/**
 * Reports a task-creation failure for [taskId] through [onRequestFailed]
 * without an alert.
 */
internal suspend fun NextEditAgentDelegationTaskManager.reportCreateFailure(
    taskId: NextEditAgentDelegationTaskId,
    cause: Throwable,
) {
    // The handle is looked up before reporting and passed on as found, so the failure handler sees
    // whatever state the task had when creation failed.
    val handle = task(taskId)
    onRequestFailed(taskId, handle, false, cause)
}
