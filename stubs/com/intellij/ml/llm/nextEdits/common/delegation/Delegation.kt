// Host stand-in: the next-edit engine's delegation API, which its frontend calls when the user
// accepts a delegation, and the editor range the delegation is anchored to.
package com.intellij.ml.llm.nextEdits.common.delegation

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

data class NextEditAgentDelegationAnchor(
  val editorId: EditorId,
  val startOffset: Int,
  val endOffset: Int,
)

interface BackendNextEditAgentDelegationRemoteApi {
  suspend fun delegateToAgent(projectId: ProjectId, prompt: String, anchor: NextEditAgentDelegationAnchor?): Boolean

  companion object {
    /** The implementation served by a registered remote API provider, or null when none serves it. */
    fun getInstance(): BackendNextEditAgentDelegationRemoteApi? =
      RemoteApiProvider.resolve(remoteApiDescriptor<BackendNextEditAgentDelegationRemoteApi>())
  }
}
