/*
 * Checks that the remote API descriptor resolves to the backend implementation through both
 * interfaces, and that an agent can be resolved only for an open project with at least one enabled
 * agent.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.core.chat.ui.AIAssistantAgentsModelService
import com.intellij.ml.llm.core.chat.ui.AgentModel
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskRemoteApi
import com.intellij.ml.llm.nextEdits.common.delegation.BackendNextEditAgentDelegationRemoteApi
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.projectId
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class BackendNextEditAgentDelegationTaskRemoteApiImplTest {
  @Test
  fun `the descriptor serves the remote api, which says whether an agent can be resolved`() = runBlocking {
    val project = TestHost.openProject()
    try {
      val api = NextEditAgentDelegationTaskRemoteApi.getInstance()
      assertIs<BackendNextEditAgentDelegationTaskRemoteApiImpl>(api)
      assertIs<BackendNextEditAgentDelegationTaskRemoteApiImpl>(BackendNextEditAgentDelegationRemoteApi.getInstance())
      assertTrue(api.canResolveNextEditLlmAgentMode(project.projectId()))
      // An id with no open project behind it gives false.
      assertFalse(api.canResolveNextEditLlmAgentMode(ProjectId("not-open")))

      // Replacing the agents with a single disabled one leaves nothing to resolve.
      AIAssistantAgentsModelService.getInstance(project).agents = listOf(AgentModel(TestHost.CLAUDE, isDisabled = true))
      assertFalse(api.canResolveNextEditLlmAgentMode(project.projectId()))
    }
    finally {
      // Closing in finally also resets the registry keys TestHost set, even when an assertion
      // fails.
      TestHost.close(project)
    }
  }
}
