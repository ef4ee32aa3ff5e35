// Host stand-in: the next-edit engine's request to its providers: where the user is and why the
// engine asks.
package com.intellij.ml.llm.nextEdits.backend.provider.request

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class BackendNextEditRequest(
  val project: Project,
  val editor: Editor,
  val psiFile: PsiFile,
  val language: Language,
  val caretOffset: Int,
  val triggerReason: NextEditTriggerReason,
)
