// Host stand-in: the next-edit engine's context for a provider (the current file's text) and its
// file changes as diff hunks.
package com.intellij.ml.llm.nextEdits.backend.provider.agent.context

import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.ProviderUsefulnessPredictor
import com.intellij.ml.llm.nextEdits.common.diff.Hunk
import com.intellij.openapi.application.readAction

class NextEditContext(val currentFile: NextEditCurrentFile)

class NextEditCurrentFile(val content: String)

/** One hunk of an edit of the file at [path]. */
data class NextEditFileChange(val path: NextEditFilePath, val hunk: Hunk, val timestamp: Long)

/** The current file's text, or null when [usefulnessPredictor] says the provider is not worth asking. */
suspend fun collectMinimalContextIfProviderIsUseful(
  request: BackendNextEditRequest,
  usefulnessPredictor: ProviderUsefulnessPredictor,
): NextEditContext? {
  if (!usefulnessPredictor.isProviderUseful(request)) return null
  return readAction { NextEditContext(NextEditCurrentFile(request.editor.document.text)) }
}
