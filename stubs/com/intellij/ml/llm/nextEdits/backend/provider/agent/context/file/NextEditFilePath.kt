// Host stand-in: the next-edit engine's file paths, of PSI files and of documents.
package com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

data class NextEditFilePath(val value: String) {
  companion object {
    /** The path of [psiFile]'s file, or null for a file that has none. */
    fun of(psiFile: PsiFile): NextEditFilePath? = psiFile.virtualFile?.path?.let(::NextEditFilePath)
  }
}

@Service(Service.Level.PROJECT)
class NextEditFilePathForDocumentProvider {
  /** The path of [document]'s file, or null for a document that has none. */
  fun getPathOrNull(document: Document): NextEditFilePath? =
    FileDocumentManager.getInstance().getFile(document)?.path?.let(::NextEditFilePath)

  companion object {
    fun getInstance(project: Project): NextEditFilePathForDocumentProvider = project.service()
  }
}
