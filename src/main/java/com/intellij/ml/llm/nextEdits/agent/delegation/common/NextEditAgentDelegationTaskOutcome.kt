/*
 * Lists the three ways a delegation task can end; each Finished event carries one of them.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.common

/**
 * How a delegation task ended.
 */
sealed interface NextEditAgentDelegationTaskOutcome {
  data object Success : NextEditAgentDelegationTaskOutcome
  data object Failed : NextEditAgentDelegationTaskOutcome
  data object Cancelled : NextEditAgentDelegationTaskOutcome
}
