// The example: plays the host's part, and no more, through the host stand-ins. It opens a project
// (which loads the plug-in descriptor), opens a Kotlin file at its <caret>, types Enter there, asks
// the next-edit providers for a suggestion, and accepts a delegation as the host's frontend would.
package example

import com.intellij.ml.llm.core.chat.session.ChatSessionHost
import com.intellij.ml.llm.core.chat.ui.AIAssistantAgentsModelService
import com.intellij.ml.llm.core.chat.ui.AgentModel
import com.intellij.ml.llm.grazie.client.GrazieApiClient
import com.intellij.ml.llm.grazie.client.GrazieApiClientProvider
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NEXT_EDIT_AGENT_DELEGATION_TASK_TOPIC
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskEvent
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.BackendNextEditSuggestionProvider
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.ml.llm.nextEdits.common.delegation.BackendNextEditAgentDelegationRemoteApi
import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.editorIdOrNull
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.project.projectId
import com.intellij.psi.PsiDocumentManager
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** Arguments: the Kotlin file, and the LLM's answer to the classifier (none: no client is signed in). */
fun main(args: Array<String>) = runBlocking {
  // An absent first argument falls back to the sample file, so the example runs with no arguments
  // at all.
  val file = File(args.getOrElse(0) { "example/Sample.kt" })
  // A missing second argument becomes the empty string, which skips the sign-in below and leaves
  // no client for the classifier.
  val answer = args.getOrNull(1).orEmpty()
  // The flag is set before the project opens, in the same order TestHost.openProject uses.
  Registry.get("llm.nextEdit.agent.delegation.enabled").setValue(true)
  val project = ProjectManager.getInstance().openProject("example")
  // One enabled agent is listed so the delegation has an agent to resolve; the remote API test
  // shows resolution fails when the only agent is disabled.
  AIAssistantAgentsModelService.getInstance(project).agents = listOf(AgentModel("acp.registry.claude-acp"))
  // The signed-in client returns the given answer for every request, so that text is what the
  // classifier parses as its score.
  if (answer.isNotEmpty()) GrazieApiClientProvider.signIn(GrazieApiClient { answer })
  // The agent's turn: it works for a moment, then its turn ends.
  project.service<ChatSessionHost>().agentTurn = { _, _ -> delay(500) }

  // The marker is removed from the document text, but its index in the raw text is still the right
  // caret offset because nothing before it changes.
  val text = file.readText()
  val editor = FileEditorManager.getInstance(project).openTextEditor(VirtualFile(file.absolutePath, text.replace("<caret>", "")))
  // Without a marker, indexOf gives -1, which is raised to 0, so the caret starts at the beginning
  // of the file.
  editor.caretModel.moveToOffset(text.indexOf("<caret>").coerceAtLeast(0))
  // Inserting a line break at the caret stands in for the user pressing Enter.
  WriteCommandAction.runWriteCommandAction(project) { editor.document.insertString(editor.caretModel.offset, "\n") }

  // PSI may only be read under a read action; a file without PSI ends the example with an error.
  val psiFile = readAction { PsiDocumentManager.getInstance(project).getPsiFile(editor.document) } ?: error("No PSI for $file")
  val request = BackendNextEditRequest(project, editor, psiFile, psiFile.language, editor.caretModel.offset, NextEditTriggerReason.TYPING)
  val reporter = NextEditProviderReporter()
  // Only providers that support the request are asked, in extension order, and the first non-null
  // suggestion wins, so later providers are not called.
  val suggestion = BackendNextEditSuggestionProvider.EP_NAME.extensionList
    .filter { it.supports(request) }
    .firstNotNullOfOrNull { it.provideSuggestion(request, reporter) { true } }
  reporter.functionImplementations.forEach { println("Reported: $it") }
  reporter.classifiers.forEach { println("Classified: ${it.predictedDecision} in ${it.inferenceDurationMs} ms") }

  // The safe cast maps both a missing suggestion and any other proposal kind to null, and both
  // print "No suggestion".
  val proposal = suggestion?.proposal as? NextEditProposal.AgentDelegation
  if (proposal == null) {
    println("No suggestion")
  }
  else {
    println("Hint: ${proposal.delegation.shortcutHint().text}")
    println("Prompt:\n${proposal.delegation.prompt}")
    // The subscription is registered before delegateToAgent is called, so a Finished event is not
    // missed.
    val finished = CompletableDeferred<Unit>()
    // The empty Disposable only bounds the subscription's lifetime, and disposing it unsubscribes.
    val subscription = Disposable {}
    NEXT_EDIT_AGENT_DELEGATION_TASK_TOPIC.subscribe(subscription) { event ->
      println("Event: $event")
      // Events are not filtered by task id, so the first Finished event of any task ends the wait.
      if (event is NextEditAgentDelegationTaskEvent.Finished) finished.complete(Unit)
    }
    // The anchor covers the proposal's range in this editor, and the non-null assertion throws if
    // the editor has no id.
    val anchor = NextEditAgentDelegationAnchor(editor.editorIdOrNull()!!, proposal.range.startOffset, proposal.range.endOffset)
    val api = BackendNextEditAgentDelegationRemoteApi.getInstance() ?: error("No delegation API is served")
    // The example waits only when the delegation was accepted; on false it goes straight on to
    // unsubscribe.
    if (api.delegateToAgent(project.projectId(), proposal.delegation.prompt, anchor)) finished.await()
    Disposer.dispose(subscription)
  }
  // The project is closed on both paths once the wait, if any, is over.
  ProjectManager.getInstance().closeProject(project)
}
