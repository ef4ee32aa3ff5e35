package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

/**
 * Resolved delegation trigger details for one trigger attempt.
 */
data class DelegationTriggerResult(
  val location: DelegationTriggerLocation,
  val kind: DelegationTriggerKind,
)
