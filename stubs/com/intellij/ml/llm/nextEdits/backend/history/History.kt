// Host stand-in: the next-edit engine's edit history: each edit of a project document kept with the
// lines around it, and the warmup hints it emits for each edit.
package com.intellij.ml.llm.nextEdits.backend.history

import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * [oldFragment] became [newFragment] between [contextBefore] and [contextAfter], whole lines that
 * start at 0-based line [contextStartLine].
 */
data class NextEditFileChange(
  val contextBefore: String,
  val oldFragment: String,
  val newFragment: String,
  val contextAfter: String,
  val contextStartLine: Int,
  val timestamp: Long,
)

/** Calls [onEdit] for each edit of a document that has a file and an editor in [project], until [parent] is disposed. */
private fun listenToProjectEdits(project: Project, parent: Disposable, onEdit: (NextEditFilePath, DocumentEvent) -> Unit) {
  EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
      val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
      if (EditorFactory.getInstance().getEditors(event.document, project).isEmpty()) return
      onEdit(NextEditFilePath(file.path), event)
    }
  }, parent)
}

@Service(Service.Level.PROJECT)
class NextEditRecentFileChangesProvider(project: Project) : Disposable {
  private val changes = ArrayDeque<Pair<NextEditFilePath, NextEditFileChange>>()

  init {
    listenToProjectEdits(project, this) { path, event ->
      val change = event.toFileChange()
      synchronized(changes) {
        changes.addLast(path to change)
        if (changes.size > MAX_KEPT) changes.removeFirst()
      }
    }
  }

  /** The last [count] edits, newest last. */
  fun getMostRecentChanges(count: Int): List<Pair<NextEditFilePath, NextEditFileChange>> =
    synchronized(changes) { changes.takeLast(count) }

  override fun dispose() = Unit

  private fun DocumentEvent.toFileChange(): NextEditFileChange {
    val text = document.charsSequence
    val firstLine = maxOf(0, document.getLineNumber(offset) - CONTEXT_LINES)
    val lastLine = minOf(document.lineCount - 1, document.getLineNumber(offset + newLength) + CONTEXT_LINES)
    return NextEditFileChange(
      contextBefore = text.substring(document.getLineStartOffset(firstLine), offset),
      oldFragment = oldFragment.toString(),
      newFragment = newFragment.toString(),
      contextAfter = text.substring(offset + newLength, document.getLineEndOffset(lastLine)),
      contextStartLine = firstLine,
      timestamp = System.currentTimeMillis(),
    )
  }

  companion object {
    private const val CONTEXT_LINES = 3
    private const val MAX_KEPT = 100

    fun getInstance(project: Project): NextEditRecentFileChangesProvider = project.service()
  }
}

sealed interface SemanticWarmupHint {
  /** [document] changed at [offset]. */
  data class DocumentChanged(val document: Document, val offset: Int) : SemanticWarmupHint
}

@Service(Service.Level.PROJECT)
class NextEditTemporalHistoryPipeline(project: Project) : Disposable {
  private val hints = MutableSharedFlow<SemanticWarmupHint>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /** One hint per edit of a project document, to the collectors present at the edit. */
  val semanticWarmupHints: Flow<SemanticWarmupHint> = hints.asSharedFlow()

  init {
    listenToProjectEdits(project, this) { _, event -> hints.tryEmit(SemanticWarmupHint.DocumentChanged(event.document, event.offset)) }
  }

  override fun dispose() = Unit

  companion object {
    fun getInstance(project: Project): NextEditTemporalHistoryPipeline = project.service()
  }
}
