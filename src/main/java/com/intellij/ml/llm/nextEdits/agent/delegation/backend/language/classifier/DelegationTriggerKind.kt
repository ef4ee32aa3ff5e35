package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

/**
 * Specific kind of trigger within the delegation flow.
 */
enum class DelegationTriggerKind {
  /**
   * The function body exists but contains no statements yet.
   */
  FUNCTION_EMPTY_BODY,

  /**
   * The function body is partly implemented.
   */
  FUNCTION_PARTLY_IMPLEMENTED,
}
