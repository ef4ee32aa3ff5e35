// Host stand-in: the next-edit engine's message bundle, read from messages/BackendNextEditBundle.properties.
package com.intellij.ml.llm.nextEdits.backend

import java.text.MessageFormat
import java.util.ResourceBundle

object BackendNextEditBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.BackendNextEditBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
