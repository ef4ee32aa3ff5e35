// Host stand-in: the IDE platform's write command, the way a user's edit reaches a document.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object WriteCommandAction {
  /**
   * Project ignored; the platform also records an undoable command.
   */
  @Suppress("UNUSED_PARAMETER")
  fun <T> runWriteCommandAction(project: Project?, action: () -> T): T =
    ApplicationManager.getApplication().runWriteAction(action)
}
