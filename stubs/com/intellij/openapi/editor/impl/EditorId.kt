// Host stand-in: the IDE platform's editor ids, by which the frontend and backend name an editor.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory

data class EditorId(val id: Long)

fun Editor.editorIdOrNull(): EditorId? = id.takeUnless { isDisposed }

/** The open editor with this id, or null once it is released. */
fun EditorId.findEditorOrNull(): Editor? =
  EditorFactory.getInstance().editors.firstOrNull { it.id == this }
