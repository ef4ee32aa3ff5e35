package com.intellij.ml.llm.nextEdits.agent.delegation.common

import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

/**
 * The delegation task API that the backend serves: start a delegation, check that an agent can be
 * resolved, stop a task and report a running task's region.
 */
interface NextEditAgentDelegationTaskRemoteApi {
  /**
   * True means the delegation started. The example and tests wait for Finished only then.
   */
  suspend fun delegateToAgent(projectId: ProjectId, prompt: String, anchor: NextEditAgentDelegationAnchor?): Boolean

  /**
   * False for a project id that isn't open, or when every agent is disabled, as the remote API
   * test checks.
   */
  suspend fun canResolveNextEditLlmAgentMode(projectId: ProjectId): Boolean

  suspend fun stopTask(projectId: ProjectId, taskId: NextEditAgentDelegationTaskId): Boolean

  suspend fun runningTaskAnchor(projectId: ProjectId, taskId: NextEditAgentDelegationTaskId): NextEditAgentDelegationAnchor?

  companion object {
    /**
     * The implementation served by a registered remote API provider, or null when none serves it.
     */
    fun getInstance(): NextEditAgentDelegationTaskRemoteApi? =
      RemoteApiProvider.resolve(remoteApiDescriptor<NextEditAgentDelegationTaskRemoteApi>())
  }
}
