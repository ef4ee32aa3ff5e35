package com.intellij.ml.llm.nextEdits.agent.delegation.common

import com.intellij.ml.llm.chat.shared.ChatSessionId
import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.platform.project.ProjectId

/**
 * The life of a delegation task as broadcast on [NEXT_EDIT_AGENT_DELEGATION_TASK_TOPIC].
 */
sealed interface NextEditAgentDelegationTaskEvent {
  /**
   * Every event carries its task and project, so listeners can filter by either.
   */
  val taskId: NextEditAgentDelegationTaskId
  val projectId: ProjectId

  /**
   * anchor is null when the task was delegated without one.
   */
  data class Started(
    override val taskId: NextEditAgentDelegationTaskId,
    override val projectId: ProjectId,
    val sessionId: ChatSessionId,
    val anchor: NextEditAgentDelegationAnchor?,
  ) : NextEditAgentDelegationTaskEvent

  /** The agent waits for the user's input. */
  data class AttentionRequested(
    override val taskId: NextEditAgentDelegationTaskId,
    override val projectId: ProjectId,
    val sessionId: ChatSessionId,
    val region: NextEditAgentDelegationAnchor?,
  ) : NextEditAgentDelegationTaskEvent

  /** The agent no longer waits for the user's input. */
  data class AttentionResolved(
    override val taskId: NextEditAgentDelegationTaskId,
    override val projectId: ProjectId,
    val sessionId: ChatSessionId,
    val region: NextEditAgentDelegationAnchor?,
  ) : NextEditAgentDelegationTaskEvent

  /**
   * Finished is the event the example and tests wait on to know a task has ended, whatever its
   * outcome.
   */
  data class Finished(
    override val taskId: NextEditAgentDelegationTaskId,
    override val projectId: ProjectId,
    val outcome: NextEditAgentDelegationTaskOutcome,
    val sessionId: ChatSessionId,
    val region: NextEditAgentDelegationAnchor?,
  ) : NextEditAgentDelegationTaskEvent

  /** The task's chat was removed, and the task with it. */
  data class Removed(
    override val taskId: NextEditAgentDelegationTaskId,
    override val projectId: ProjectId,
  ) : NextEditAgentDelegationTaskEvent
}
