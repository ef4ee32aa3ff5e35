/*
 * Exposes the backend's Next Edit agent delegation endpoints over RPC by registering two remote
 * API descriptors. Each registration builds its own
 * BackendNextEditAgentDelegationTaskRemoteApiImpl, which keeps no instance state and resolves the
 * project on every call.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskRemoteApi
import com.intellij.ml.llm.nextEdits.common.delegation.BackendNextEditAgentDelegationRemoteApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

internal class AgentDelegationBackendNextEditRemoteApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<NextEditAgentDelegationTaskRemoteApi>()) {
      BackendNextEditAgentDelegationTaskRemoteApiImpl()
    }
    // The same class also serves the second interface, so both descriptors reach the same
    // project-scoped task managers.
    remoteApi(remoteApiDescriptor<BackendNextEditAgentDelegationRemoteApi>()) {
      BackendNextEditAgentDelegationTaskRemoteApiImpl()
    }
  }
}
