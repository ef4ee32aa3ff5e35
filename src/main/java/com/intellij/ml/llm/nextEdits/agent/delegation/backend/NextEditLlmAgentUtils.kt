/*
 * Chooses which LLM agent a Next Edit delegation runs on and which config options go with it. The
 * project overload reads the preferred chat mode and the agent list from project services and
 * hands them to the testable overload. That overload drops disabled agents, favours the preferred
 * one, then steers towards Claude or Codex, because only those two ids have a config map. Any
 * other agent gets an empty map.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.core.chat.ui.AIAssistantAgentsModelService
import com.intellij.ml.llm.core.chat.ui.AgentModel
import com.intellij.ml.llm.core.chat.ui.chat.AIAssistantPreferableChatMode
import com.intellij.ml.llm.core.chat.ui.chat.input.chatModeSelector.NewChatMode
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Internal
object NextEditLlmAgentUtils {
  private const val CLAUDE_AGENT_ID = "acp.registry.claude-acp"
  private const val CODEX_AGENT_ID = "acp.registry.codex-acp"

  private val CLAUDE_CONFIG_OPTIONS: Map<String, String> = mapOf(
    "model" to "opus[1m]",
    "effort" to "low",
    "mode" to "acceptEdits",
  )

  private val CODEX_CONFIG_OPTIONS: Map<String, String> = mapOf(
    "model" to "gpt-5.6-sol",
    "reasoning_effort" to "low",
    "mode" to "agent",
  )

  /**
   * Pairs the chat mode the task starts in with its options, keyed by setting name. The map is
   * empty for agents other than the two known ids.
   */
  data class AgentSelection(
    val agentMode: NewChatMode.Agent,
    val configOptions: Map<String, String>,
  )

  fun resolveAgentSelection(project: Project): AgentSelection? {
    return resolveAgentSelection(
      preferredChatMode = project.service<AIAssistantPreferableChatMode>().preferableChatMode,
      availableAgents = AIAssistantAgentsModelService.getInstance(project).agents,
    )
  }

  /**
   * Keeps only the mode and discards the config options chosen alongside it.
   */
  fun resolveAgentMode(project: Project): NewChatMode.Agent? = resolveAgentSelection(project)?.agentMode

  @VisibleForTesting
  fun resolveAgentSelection(
    preferredChatMode: NewChatMode?,
    availableAgents: List<AgentModel>,
  ): AgentSelection? {
    // The preferred agent counts only if it is enabled. Otherwise the first enabled agent in list
    // order is taken, and an empty enabled list returns null.
    val enabledAgents = availableAgents.filter { !it.isDisabled }
    // A chat mode that is not NewChatMode.Agent yields a null preferred id.
    val preferredAgentId = (preferredChatMode as? NewChatMode.Agent)?.agentModel?.id
    val selectedAgentModel = enabledAgents.firstOrNull { it.id == preferredAgentId }
      ?: enabledAgents.firstOrNull()
      ?: return null

    // Agents without known config options are replaced by Claude or Codex when one is enabled
    val selectedAgentModelWithConfig = when (selectedAgentModel.id) {
      CLAUDE_AGENT_ID, CODEX_AGENT_ID -> selectedAgentModel
      else -> {
        // Claude is tried before Codex. Example: preferred X, with X, Codex and Claude all
        // enabled, gives Claude. With neither of the two enabled, X stays and gets an empty config
        // map.
        enabledAgents.firstOrNull { it.id == CLAUDE_AGENT_ID }
          ?: enabledAgents.firstOrNull { it.id == CODEX_AGENT_ID }
          ?: selectedAgentModel
      }
    }

    return AgentSelection(
      agentMode = NewChatMode.Agent(selectedAgentModelWithConfig),
      configOptions = selectedAgentModelWithConfig.configOptions(),
    )
  }

  /**
   * Keyed on the final agent's id, so the options follow the substituted agent rather than the
   * preferred one.
   */
  private fun AgentModel.configOptions(): Map<String, String> {
    return when (id) {
      CLAUDE_AGENT_ID -> CLAUDE_CONFIG_OPTIONS
      CODEX_AGENT_ID -> CODEX_CONFIG_OPTIONS
      else -> emptyMap()
    }
  }
}
