package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.openapi.util.TextRange

/**
 * A candidate delegation trigger match. It pins down the function's signature and body.
 */
data class DelegationTriggerMatch(
  val location: DelegationTriggerLocation,
  /** Text range of the function's signature. */
  val signatureRange: TextRange,
  /** Raw text of the signature range. */
  val signatureText: String,
  val bodyIsEmpty: Boolean,
  val bodyLineBreakCount: Int,
) {
  companion object {
    /**
     * Counts the number of line break characters in the given body character range within the text.
     */
    fun countLineBreaks(text: CharSequence, bodyRange: TextRange): Int {
      var lineBreakCount = 0
      // The end is clamped to the text length, so a range past the end of stale text counts only
      // what exists; a start at or past the end gives 0.
      for (i in bodyRange.startOffset until minOf(bodyRange.endOffset, text.length)) {
        // Only '\n' is counted, so "{\r\n}" counts 1 and a lone '\r' counts nothing.
        if (text[i] == '\n') lineBreakCount++
      }
      return lineBreakCount
    }
  }
}
