/*
 * Carries a delegation target's text, signature, name and line span, with a range marker that
 * tracks its offsets. Disposing the context disposes that marker, and toAnchor turns the live
 * marker into an editor anchor.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider

import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.impl.EditorId
import kotlin.ranges.IntRange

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

fun DelegationTargetContext.toAnchor(editorId: EditorId?): NextEditAgentDelegationAnchor? {
  // Yields null when no editor id is given or when the marker has become invalid.
  return if (editorId != null && range.isValid) {
    range.textRange.let { textRange ->
      NextEditAgentDelegationAnchor(editorId, textRange.startOffset, textRange.endOffset)
    }
  }
  else {
    null
  }
}
