// Host stand-in: the assistant's model of the agents it offers, a host setting that the host's part
// (a test, the example) fills.
package com.intellij.ml.llm.core.chat.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

data class AgentModel(val id: String, val isDisabled: Boolean = false)

@Service(Service.Level.PROJECT)
class AIAssistantAgentsModelService {
  @Volatile
  var agents: List<AgentModel> = emptyList()

  companion object {
    fun getInstance(project: Project): AIAssistantAgentsModelService = project.service()
  }
}
