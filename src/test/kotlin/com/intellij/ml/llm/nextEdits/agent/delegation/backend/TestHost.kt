package com.intellij.ml.llm.nextEdits.agent.delegation.backend

import com.intellij.ml.llm.core.chat.ui.AIAssistantAgentsModelService
import com.intellij.ml.llm.core.chat.ui.AgentModel
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager

/**
 * Plays the host's part in tests: opens a project through the host stand-in (which loads the
 * descriptor), opens files in editors and types into them as a user would.
 */
object TestHost {
  /**
   * The agent id of the default agent list in openProject.
   */
  const val CLAUDE = "acp.registry.claude-acp"

  /** Waits of the delegation after an edit, kept short in tests. */
  private val DEBOUNCE_KEYS = listOf("function.body", "function.signature", "partly.implemented", "emptySighting")
    .map { "llm.nextEdit.agent.delegation.$it.debounce.ms" }

  /**
   * Flags are set before the project opens, so anything reading them while it opens sees the test
   * values.
   */
  suspend fun openProject(delegationEnabled: Boolean = true, agents: List<AgentModel> = listOf(AgentModel(CLAUDE))): Project {
    Registry.get("llm.nextEdit.agent.delegation.enabled").setValue(delegationEnabled)
    // 10 ms waits on all four delegation debounce keys keep the tests fast.
    DEBOUNCE_KEYS.forEach { Registry.get(it).setValue(10) }
    val project = ProjectManager.getInstance().openProject("test")
    AIAssistantAgentsModelService.getInstance(project).agents = agents
    return project
  }

  /**
   * Resets the flag and debounce keys after closing, so they don't carry over into the next test.
   */
  fun close(project: Project) {
    ProjectManager.getInstance().closeProject(project)
    Registry.get("llm.nextEdit.agent.delegation.enabled").resetToDefault()
    DEBOUNCE_KEYS.forEach { Registry.get(it).resetToDefault() }
  }

  /** The next-edit engine's request at [editor]'s caret. */
  suspend fun request(editor: Editor, reason: NextEditTriggerReason = NextEditTriggerReason.TYPING): BackendNextEditRequest {
    // The editor must belong to a project and have PSI, or the !! throws.
    val project = editor.project!!
    val psiFile = readAction { PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!! }
    return BackendNextEditRequest(project, editor, psiFile, psiFile.language, editor.caretModel.offset, reason)
  }

  /** Opens [text] as the file [path]; the caret goes where `<caret>` stood. */
  fun openEditor(project: Project, path: String, text: String): Editor {
    // Without a marker the caret goes to 0. The marker's index in the original text equals its
    // offset after removal.
    val caret = text.indexOf("<caret>").coerceAtLeast(0)
    val editor = FileEditorManager.getInstance(project).openTextEditor(VirtualFile(path, text.replace("<caret>", "")))
    editor.caretModel.moveToOffset(caret)
    return editor
  }

  /** Types [text] at the caret. */
  fun type(editor: Editor, text: String) {
    // Document changes must run in a write command.
    WriteCommandAction.runWriteCommandAction(editor.project) {
      editor.document.insertString(editor.caretModel.offset, text)
    }
  }
}
