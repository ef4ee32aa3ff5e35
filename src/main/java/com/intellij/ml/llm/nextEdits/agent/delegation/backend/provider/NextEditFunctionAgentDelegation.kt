/*
 * Describes a suggestion that hands a function's implementation to an LLM agent. It carries the
 * prompt, builds the inline shortcut hint, and identifies itself for similarity checks by file
 * path, declaration range marker and a fixed type string.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider

import com.intellij.ml.llm.nextEdits.backend.BackendNextEditBundle
import com.intellij.ml.llm.nextEdits.common.NextEditAgentDelegation
import com.intellij.ml.llm.nextEdits.common.provider.ActionHintPresentation
import com.intellij.ml.llm.nextEdits.common.provider.NextEditSuggestionSimilarityId
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.NlsSafe

/**
 * instruction and ranges to run an agent to implement a function
 */
class NextEditFunctionAgentDelegation(
  override val prompt: String,
  private val filePath: String,
  private val declarationRange: RangeMarker,
  @NlsSafe private val functionName: String?,
) : NextEditAgentDelegation {
  companion object {
    /**
     * Shared by delegationType and the similarity id, so both report the same kind.
     */
    const val FUNCTION_DELEGATION_TYPE = "function_implementation_agent_delegation"
  }

  override fun shortcutHint(): ActionHintPresentation {
    // Names the function in the hint when a name is known; a null functionName falls back to the
    // generic hint message.
    val hintText = functionName?.let { functionName ->
      BackendNextEditBundle.message(
        "next.edit.inline.shortcut.llm.agent.delegation.with.function.hint.text",
        functionName
      )
    } ?: BackendNextEditBundle.message("next.edit.inline.shortcut.llm.agent.delegation.hint.text")

    return ActionHintPresentation(hintText)
  }

  override fun asDebugString(): String {
    return "Delegate next edit to LLM agent, backend"
  }

  override val delegationType: String
    get() = FUNCTION_DELEGATION_TYPE

  /**
   * The declaration range is passed as the marker itself, not as fixed offsets.
   */
  override fun asSimilarityId(): NextEditSuggestionSimilarityId.AgentDelegationSimilarityId {
    return NextEditSuggestionSimilarityId.AgentDelegationSimilarityId(
      filePath = filePath,
      declarationRange = declarationRange,
      type = FUNCTION_DELEGATION_TYPE,
    )
  }
}
