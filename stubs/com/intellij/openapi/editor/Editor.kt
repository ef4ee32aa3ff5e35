// Host stand-in: the IDE platform's editors: each shows a document with a caret that follows the
// edits made at or before it, and the editor factory keeps the open ones.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class CaretModel internal constructor(@Volatile var offset: Int) {
  /**
   * Any thread may move the caret here; the platform requires the UI thread for this call.
   */
  fun moveToOffset(offset: Int) {
    this.offset = offset
  }
}

class Editor internal constructor(val document: Document, val project: Project?, val id: EditorId) {
  val caretModel = CaretModel(0)

  @Volatile
  var isDisposed: Boolean = false
    internal set
}

class EditorEventMulticaster internal constructor() : DocumentListener {
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  override fun documentChanged(event: DocumentEvent) {
    EditorFactory.getInstance().editors.filter { it.document === event.document }.forEach { editor ->
      val caret = editor.caretModel
      if (event.offset + event.oldLength <= caret.offset) caret.offset += event.newLength - event.oldLength
      else if (event.offset < caret.offset) caret.offset = event.offset + event.newLength
    }
    listeners.forEach { it.documentChanged(event) }
  }
}

class EditorFactory private constructor() {
  private val ids = AtomicLong()
  internal val editors = CopyOnWriteArrayList<Editor>()
  val eventMulticaster = EditorEventMulticaster()

  fun createEditor(document: Document, project: Project?): Editor =
    Editor(document, project, EditorId(ids.incrementAndGet())).also { editors += it }

  fun releaseEditor(editor: Editor) {
    editor.isDisposed = true
    editors -= editor
  }

  fun getEditors(document: Document, project: Project?): Array<Editor> =
    editors.filter { it.document === document && (project == null || it.project == project) }.toTypedArray()

  companion object {
    private val instance = EditorFactory()

    fun getInstance(): EditorFactory = instance
  }
}
