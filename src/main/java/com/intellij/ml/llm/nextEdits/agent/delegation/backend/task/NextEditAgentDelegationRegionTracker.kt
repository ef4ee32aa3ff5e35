package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.findEditorOrNull

/**
 * Yields null when the editor is gone or already disposed, so a closed editor's document is never
 * returned.
 */
internal fun NextEditAgentDelegationAnchor.findDocumentOrNull(): Document? {
    return editorId.findEditorOrNull()?.takeUnless { it.isDisposed }?.document
}
