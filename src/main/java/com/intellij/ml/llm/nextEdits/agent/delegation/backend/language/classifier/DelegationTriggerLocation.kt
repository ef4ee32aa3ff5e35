package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

/**
 * Location of a delegation trigger relative to the function body / signature.
 */
enum class DelegationTriggerLocation {
  /** Inside the function's body. */
  FUNCTION_BODY,

  /** Inside the function's signature. */
  FUNCTION_SIGNATURE,
}
