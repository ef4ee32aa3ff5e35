/*
 * Tests resolveAgentSelection, which chooses an agent mode and its config options from a preferred
 * agent and the list of agents; select wraps a non-null preferred model in NewChatMode.Agent.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.core.chat.ui.AgentModel
import com.intellij.ml.llm.core.chat.ui.chat.input.chatModeSelector.NewChatMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NextEditLlmAgentUtilsTest {
  private val claude = AgentModel("acp.registry.claude-acp")
  private val codex = AgentModel("acp.registry.codex-acp")
  private val other = AgentModel("acp.registry.other")

  private fun select(preferred: AgentModel?, vararg agents: AgentModel) =
    NextEditLlmAgentUtils.resolveAgentSelection(preferred?.let { NewChatMode.Agent(it) }, agents.toList())

  @Test
  fun `agent choice keeps the enabled preferred agent, falls back and replaces agents without options`() {
    val preferredCodex = select(codex, claude, codex)!!
    assertEquals(codex.id, preferredCodex.agentMode.agentModel.id)
    assertEquals("gpt-5.6-sol", preferredCodex.configOptions["model"])

    // A disabled preferred agent falls back to the first enabled one.
    val fallback = select(AgentModel(codex.id, isDisabled = true), AgentModel(codex.id, isDisabled = true), claude)!!
    // The preferred id is disabled in both places, so the first enabled agent is taken along with
    // its mode option.
    assertEquals(claude.id, fallback.agentMode.agentModel.id)
    assertEquals("acceptEdits", fallback.configOptions["mode"])

    // An agent without known options is replaced, Claude before Codex, or kept with none.
    assertEquals(claude.id, select(other, other, codex, claude)!!.agentMode.agentModel.id)
    assertEquals(codex.id, select(other, other, codex)!!.agentMode.agentModel.id)
    // When no agent with known options is available to replace it, the agent is kept and its
    // options map is empty.
    assertEquals(emptyMap(), select(other, other)!!.configOptions)

    // When every agent is disabled, there is no selection at all.
    assertNull(select(claude, AgentModel(claude.id, isDisabled = true)))
  }
}
