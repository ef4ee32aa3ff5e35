// Host stand-in: the IDE platform's document: it holds its text, changes only in a write action, and
// tells its range markers, its listeners and the editor factory's listeners of each edit.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import java.util.concurrent.CopyOnWriteArrayList

interface Document : UserDataHolderEx {
  val text: String
  val charsSequence: CharSequence
  val textLength: Int
  val lineCount: Int
  val modificationStamp: Long

  fun getText(range: TextRange): String
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(startOffset: Int, endOffset: Int)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun createRangeMarker(range: TextRange): RangeMarker
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
}

interface RangeMarker {
  val document: Document
  val startOffset: Int
  val endOffset: Int
  val isValid: Boolean
  val textRange: TextRange get() = TextRange(startOffset, endOffset)
  fun dispose()
}

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val content = StringBuilder(text)
  /**
   * Markers stay held here until dispose() is called; the platform keeps range markers weakly, so
   * an unreferenced marker can go away without dispose().
   */
  private val markers = CopyOnWriteArrayList<RangeMarkerImpl>()
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  override var modificationStamp: Long = 0
    private set

  override val text: String get() = content.toString()
  override val charsSequence: CharSequence get() = text
  override val textLength: Int get() = content.length
  override val lineCount: Int get() = content.count { it == '\n' } + 1

  override fun getText(range: TextRange): String = content.substring(range.startOffset, range.endOffset)

  override fun getLineNumber(offset: Int): Int {
    require(offset in 0..content.length) { "Offset $offset is outside the document" }
    return (0 until offset).count { content[it] == '\n' }
  }

  override fun getLineStartOffset(line: Int): Int {
    require(line in 0 until lineCount) { "Line $line is outside the document" }
    var offset = 0
    repeat(line) { offset = content.indexOf("\n", offset) + 1 }
    return offset
  }

  override fun getLineEndOffset(line: Int): Int =
    content.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) content.length else it }

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    check(ApplicationManager.getApplication().isWriteAccessAllowed) { "Documents change only in a write action" }
    require(startOffset in 0..endOffset && endOffset <= content.length) { "Invalid range [$startOffset, $endOffset)" }
    val event = DocumentEvent(this, startOffset, content.substring(startOffset, endOffset), s.toString())
    content.replace(startOffset, endOffset, s.toString())
    modificationStamp++
    markers.forEach { it.applyChange(event) }
    // Listeners get only documentChanged here; the platform also calls beforeDocumentChange on
    // each listener before the text changes.
    listeners.forEach { it.documentChanged(event) }
    EditorFactory.getInstance().eventMulticaster.documentChanged(event)
  }

  override fun createRangeMarker(range: TextRange): RangeMarker =
    RangeMarkerImpl(range.startOffset, range.endOffset).also { markers += it }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  /** Not greedy: text typed at either end stays outside; an edit over the whole range invalidates it. */
  private inner class RangeMarkerImpl(override var startOffset: Int, override var endOffset: Int) : RangeMarker {
    override val document: Document get() = this@DocumentImpl
    override var isValid: Boolean = true

    fun applyChange(event: DocumentEvent) {
      val editEnd = event.offset + event.oldLength
      val delta = event.newLength - event.oldLength
      when {
        !isValid -> Unit
        editEnd <= startOffset -> { startOffset += delta; endOffset += delta }
        event.offset >= endOffset -> Unit
        event.offset >= startOffset && editEnd <= endOffset -> endOffset += delta
        event.offset <= startOffset && editEnd >= endOffset -> isValid = false
        event.offset < startOffset -> { startOffset = event.offset + event.newLength; endOffset += delta }
        else -> endOffset = event.offset
      }
    }

    override fun dispose() {
      isValid = false
      markers -= this
    }
  }
}
