/*
 * Models a classifier run as either NoResult or a Completed inference that also carries its full
 * prompt, timing and cache origin.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.ml.llm.nextEdits.common.DelegateClassificationResult

import kotlin.time.Duration

sealed interface DelegateClassifierInference {
  val result: DelegateClassificationResult

  /**
   * This has no data of its own and always reports NO_DELEGATION.
   */
  data object NoResult : DelegateClassifierInference {
    override val result: DelegateClassificationResult
      get() = DelegateClassificationResult.NO_DELEGATION
  }

  data class Completed(
    override val result: DelegateClassificationResult,
    val fullPrompt: String,
    val inferenceTime: Duration,
    val fromCache: Boolean,
  ) : DelegateClassifierInference
}
