/*
 * Answers frontend RPC calls that delegate a Next Edit suggestion to an LLM agent task. Every call
 * first turns the ProjectId into an open project. Delegation then picks an agent through
 * NextEditLlmAgentUtils and passes the prompt, mode, anchor and config options to the project's
 * NextEditAgentDelegationTaskManager. Stop and anchor queries go straight to that manager. When
 * the project or agent cannot be resolved, the calls return false or null instead of throwing.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.task.NextEditAgentDelegationTaskManager
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskId
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskRemoteApi
import com.intellij.ml.llm.nextEdits.common.delegation.BackendNextEditAgentDelegationRemoteApi
import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull

internal class BackendNextEditAgentDelegationTaskRemoteApiImpl :
  NextEditAgentDelegationTaskRemoteApi,
  BackendNextEditAgentDelegationRemoteApi {

  /**
   * Returns true only when the project resolves, an enabled agent is found and the manager returns
   * a non-null task. Each missing step is logged by its resolver and yields false.
   */
  override suspend fun delegateToAgent(projectId: ProjectId, prompt: String, anchor: NextEditAgentDelegationAnchor?): Boolean {
    val project = resolveProject(projectId) ?: return false
    val selection = resolveNextEditLlmAgentSelection(project) ?: return false
    return NextEditAgentDelegationTaskManager
      .getInstance(project)
      .createAndStartTask(prompt, selection.agentMode, anchor, selection.configOptions) != null
  }

  /**
   * Runs the same project and agent resolution as delegateToAgent without starting a task, so a
   * caller can check first whether delegation is possible. Failed checks still log the same
   * warnings.
   */
  override suspend fun canResolveNextEditLlmAgentMode(projectId: ProjectId): Boolean {
    return resolveProject(projectId)?.let(::resolveNextEditLlmAgentSelection) != null
  }

  /**
   * Returns false when the project is gone; otherwise it returns the manager's own result for this
   * id.
   */
  override suspend fun stopTask(projectId: ProjectId, taskId: NextEditAgentDelegationTaskId): Boolean {
    val manager = resolveManager(projectId) ?: return false
    return manager.stopTask(taskId)
  }

  /**
   * Returns null both when the project is gone and when the manager has no running task anchor for
   * the id.
   */
  override suspend fun runningTaskAnchor(projectId: ProjectId, taskId: NextEditAgentDelegationTaskId): NextEditAgentDelegationAnchor? {
    val manager = resolveManager(projectId) ?: return null
    return manager.runningTaskAnchor(taskId)
  }

  /**
   * Unlike resolveProject, this does not log an unknown project, so stop and anchor lookups on
   * closed projects stay silent.
   */
  private fun resolveManager(projectId: ProjectId): NextEditAgentDelegationTaskManager? {
    val project = projectId.findProjectOrNull() ?: return null
    return NextEditAgentDelegationTaskManager.getInstance(project)
  }

  private fun resolveProject(projectId: ProjectId): Project? {
    val project = projectId.findProjectOrNull()
    if (project == null) {
      LOG.warn("Cannot delegate Next Edit suggestion to LLM agent because project $projectId is unavailable")
    }
    return project
  }

  private fun resolveNextEditLlmAgentSelection(project: Project): NextEditLlmAgentUtils.AgentSelection? {
    return NextEditLlmAgentUtils.resolveAgentSelection(project) ?: run {
      LOG.warn("Cannot delegate Next Edit suggestion to LLM agent because no enabled agent mode is available")
      null
    }
  }

  companion object {
    private val LOG = Logger.getInstance(BackendNextEditAgentDelegationTaskRemoteApiImpl::class.java)
  }
}
