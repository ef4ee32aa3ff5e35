// Host stand-in: the IDE platform's file documents and file editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  /**
   * This never gives null, and each document is kept for good; the platform gives null for files
   * it cannot show as text, and may drop unreferenced documents.
   */
  fun getDocument(file: VirtualFile): Document = documents.computeIfAbsent(file) { DocumentImpl(file.initialText) }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  companion object {
    private val instance = FileDocumentManager()

    fun getInstance(): FileDocumentManager = instance
  }
}

/** Opens files of one project in editors. */
class FileEditorManager(private val project: Project) {
  fun openTextEditor(file: VirtualFile): Editor =
    EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file), project)

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
