package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.RangeMarker
import kotlin.ranges.IntRange

/**
 * Owns the range marker and releases it on dispose, so whoever keeps this context must dispose it
 * once it is no longer needed.
 */
data class DelegationTargetContext(
  val range: RangeMarker,
  val textWithCursor: String,
  val signatureText: String,
  val functionName: String?,
  val lines: IntRange,
) : Disposable {
  override fun dispose() {
    range.dispose()
  }
}
