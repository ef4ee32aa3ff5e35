package com.intellij.ml.llm.nextEdits.agent.delegation.common

import com.intellij.openapi.editor.event.DocumentEvent

/**
 * The document range a delegation task works on, kept up to date with each edit.
 */
data class NextEditAgentDelegationRegion(val startOffset: Int, val endOffset: Int) {
  /**
   * The region after [event]: an edit before it shifts it, an edit inside it moves its end, an edit
   * after it leaves it; an edit across a boundary clamps that boundary to the edit.
   */
  fun applyChange(event: DocumentEvent): NextEditAgentDelegationRegion {
    // Offsets are in the old document. Example: for region 10..20, replacing 5..8 with one
    // character gives delta -2 and region 8..18, and typing 2 characters at 15 gives 10..22.
    val editStart = event.offset
    val editOldEnd = editStart + event.oldLength
    val delta = event.newLength - event.oldLength
    return when {
      // An insertion right at the start shifts the region. One right at the end leaves it as it
      // is.
      editOldEnd <= startOffset -> NextEditAgentDelegationRegion(startOffset + delta, endOffset + delta)
      editStart >= endOffset -> this
      editStart >= startOffset && editOldEnd <= endOffset -> copy(endOffset = endOffset + delta)
      else -> NextEditAgentDelegationRegion(
        startOffset = minOf(startOffset, editStart),
        endOffset = if (editOldEnd > endOffset) editStart + event.newLength else endOffset + delta,
      )
    }
  }
}
