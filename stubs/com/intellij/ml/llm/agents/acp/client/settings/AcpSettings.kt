// Host stand-in: the assistant's per-session config options of its agents: the defaults a caller
// overrides for one chat, and the values the user picked in one chat.
package com.intellij.ml.llm.agents.acp.client.settings

import com.intellij.ml.llm.core.chat.ui.AIAssistantAgentsModelService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class ConfigOptionsDefaultAgentOverride(private val project: Project) {
  private val overrides = ConcurrentHashMap<Pair<String, String>, Map<String, String>>()

  /** Overrides the defaults of [agentId] in the chat [chatUid]; false for an agent the agents model does not know. */
  fun setOptions(agentId: String, chatUid: String, options: Map<String, String>): Boolean {
    if (AIAssistantAgentsModelService.getInstance(project).agents.none { it.id == agentId }) return false
    overrides[agentId to chatUid] = options
    return true
  }

  /** The options the agent starts with in the chat, or null when none were set. */
  fun getOptions(agentId: String, chatUid: String): Map<String, String>? = overrides[agentId to chatUid]

  fun clearOptions(agentId: String, chatUid: String) {
    overrides.remove(agentId to chatUid)
  }
}

@Service(Service.Level.PROJECT)
class AcpConfigOptionsManager {
  private val selectedValues = ConcurrentHashMap<String, Map<String, String>>()

  /** Records the value the user picked for [option] in the chat [chatUid]. */
  fun setSessionSelectedValue(chatUid: String, option: String, value: String) {
    selectedValues.merge(chatUid, mapOf(option to value)) { old, new -> old + new }
  }

  fun sessionSelectedValues(chatUid: String): Map<String, String> = selectedValues[chatUid].orEmpty()

  fun clearSessionSelectedValuesOverride(chatUid: String) {
    selectedValues.remove(chatUid)
  }

  companion object {
    fun getInstance(project: Project): AcpConfigOptionsManager = project.service()
  }
}
