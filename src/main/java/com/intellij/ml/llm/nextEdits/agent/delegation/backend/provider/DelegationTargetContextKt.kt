package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider

import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.openapi.editor.impl.EditorId

fun DelegationTargetContext.toAnchor(editorId: EditorId?): NextEditAgentDelegationAnchor? {
  // A marker that has been invalidated by document edits has no usable range, so no anchor is
  // produced for it or when the editor id is null.
  return if (editorId != null && range.isValid) {
    range.textRange.let { textRange ->
      NextEditAgentDelegationAnchor(editorId, textRange.startOffset, textRange.endOffset)
    }
  }
  else {
    null
  }
}
