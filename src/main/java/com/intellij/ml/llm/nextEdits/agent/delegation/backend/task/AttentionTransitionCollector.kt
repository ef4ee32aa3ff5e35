/*
 * Turns combined attention-pending flags into attention events for one task, broadcasting only
 * when the flag flips while the task runs. The shared requested ref holds the last broadcast
 * value.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskId
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskEvent
import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.platform.project.projectId

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits an [NextEditAgentDelegationTaskEvent.AttentionRequested] or
 * [NextEditAgentDelegationTaskEvent.AttentionResolved] event on each combined attention transition
 * while the task is running.
 */
internal class AttentionTransitionCollector(
  private val requested: Ref.BooleanRef,
  private val manager: NextEditAgentDelegationTaskManager,
  private val taskId: NextEditAgentDelegationTaskId,
) : FlowCollector<Boolean> {
  override suspend fun emit(pending: Boolean) {
    // Repeated values are dropped; for example, true arriving while true is already recorded
    // returns without broadcasting.
    if (pending == requested.element) return
    val handle = manager.task(taskId) ?: return
    // Both early returns leave requested unchanged, so the same flip is tried again on the next
    // emission.
    if (handle.state.get() !is TaskState.Running) return
    requested.element = pending
    // The region may be null and is attached as is to either event.
    val anchor: NextEditAgentDelegationAnchor? = handle.currentRegion(manager.project)
    manager.broadcast(
      if (pending) NextEditAgentDelegationTaskEvent.AttentionRequested(
        taskId = taskId, projectId = manager.project.projectId(),
        sessionId = handle.chatSessionId, region = anchor,
      )
      else NextEditAgentDelegationTaskEvent.AttentionResolved(
        taskId = taskId, projectId = manager.project.projectId(),
        sessionId = handle.chatSessionId, region = anchor,
      )
    )
  }
}
