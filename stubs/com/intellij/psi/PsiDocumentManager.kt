// Host stand-in: the IDE platform's link between documents and their PSI files; a file's PSI is
// rebuilt from its document when the document changed since the last commit.
package com.intellij.psi

import com.intellij.lang.ParserDefinition
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** A PSI file that can be brought up to date with its document. */
interface CommittablePsiFile : PsiFile {
  fun commit()
}

class PsiDocumentManager(private val project: Project) {
  private val files = ConcurrentHashMap<Document, PsiFile>()

  fun getPsiFile(document: Document): PsiFile? {
    files[document]?.let { return it }
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    val definition = ParserDefinition.forExtension(file.extension) ?: return null
    return files.computeIfAbsent(document) { definition.createFile(project, file, document) }
  }

  fun commitAllDocuments() {
    files.values.forEach { (it as? CommittablePsiFile)?.commit() }
  }

  companion object {
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
