package com.intellij.ml.llm.nextEdits.agent.delegation.common

import java.util.UUID

/**
 * Identifies one delegation task across the backend and its listeners.
 */
data class NextEditAgentDelegationTaskId(val value: String) {
  /**
   * Ids are random UUID strings, so separate calls don't collide in practice.
   */
  companion object {
    /** A new id, unique per call. */
    fun generate(): NextEditAgentDelegationTaskId = NextEditAgentDelegationTaskId(UUID.randomUUID().toString())
  }
}
