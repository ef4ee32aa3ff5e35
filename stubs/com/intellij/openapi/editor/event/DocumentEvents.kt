// Host stand-in: the IDE platform's document events and listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/** [oldFragment] at [offset] was replaced by [newFragment]. */
class DocumentEvent(
  val document: Document,
  val offset: Int,
  val oldFragment: CharSequence,
  val newFragment: CharSequence,
) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
}

interface DocumentListener {
  /**
   * The platform's listener also has beforeDocumentChange, absent here.
   */
  fun documentChanged(event: DocumentEvent) {}
}

interface BulkAwareDocumentListener : DocumentListener
