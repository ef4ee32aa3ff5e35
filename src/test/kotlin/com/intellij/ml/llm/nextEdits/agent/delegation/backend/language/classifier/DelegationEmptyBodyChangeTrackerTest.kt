/*
 * Drives the empty-body sightings through typed edits: an empty function is recorded with its
 * body's line-break count, a typed line makes the trigger report a partly implemented function
 * exactly once, and a delegation whose agent fills the body removes the sighting; with the flag
 * off nothing is recorded.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.ml.llm.core.chat.session.ChatSessionHost
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.TestHost
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskRemoteApi
import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DelegationEmptyBodyChangeTrackerTest {
  private val path = "src/Greeter.kt"
  private val signature = "fun greet(name: String): String"

  /**
   * Sightings are keyed by file path and signature text, and null means there is none.
   */
  private fun lineBreaksSeen(project: Project) = DelegationEmptyBodySightings.getInstance(project).lastObservedLineBreaks(path, signature)

  /**
   * Polls every 20 ms until the count equals the expected value, failing after 10 seconds.
   */
  private suspend fun awaitSighting(project: Project, lineBreaks: Int?) =
    withTimeout(10.seconds) { while (lineBreaksSeen(project) != lineBreaks) delay(20) }

  @Test
  fun `an empty function typed is sighted, a typed line makes it partly implemented, a delegation that fills it drops it`() = runBlocking {
    val project = TestHost.openProject()
    try {
      val editor = TestHost.openEditor(project, path, "<caret>\n")
      // The tracker starts listening to edits just after the project opened.
      delay(500)
      // The body "{\n  \n}" holds two line breaks, which is the count awaited next.
      TestHost.type(editor, "$signature {\n  \n}")
      awaitSighting(project, lineBreaks = 2)

      // The offset of "{\n" plus 4 steps past the brace, the newline and the two indentation
      // spaces, placing the caret on the blank line.
      editor.caretModel.moveToOffset(editor.document.text.indexOf("{\n") + 4)
      // The typed text adds one line break, so the body now has three, more than the two last
      // seen.
      TestHost.type(editor, "val greeting = \"Hello, \" + name\n  ")
      val trigger = DelegationTrigger.getOrNull(TestHost.request(editor).language)!!
      val partly = DelegationTriggerResult(DelegationTriggerLocation.FUNCTION_BODY, DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED)
      assertEquals(partly, trigger.checkTrigger(TestHost.request(editor)))
      // checkTrigger has raised the stored count to the body's new count of three.
      assertEquals(3, lineBreaksSeen(project))
      // No new line since: no trigger again.
      assertNull(trigger.checkTrigger(TestHost.request(editor)))

      // The agent's turn writes the rest of the body (after a pause that lets the task manager watch
      // it start), and the task ends in success.
      val document = editor.document
      // The agent's turn waits 200 ms, then inserts the return line just before the last closing
      // brace.
      project.service<ChatSessionHost>().agentTurn = { _, _ ->
        delay(200)
        WriteCommandAction.runWriteCommandAction(project) { document.insertString(document.text.lastIndexOf('}'), "  return greeting\n") }
      }
      // The anchor runs from offset 0 up to and including the last closing brace.
      val anchor = NextEditAgentDelegationAnchor(editor.id, 0, document.text.lastIndexOf('}') + 1)
      NextEditAgentDelegationTaskRemoteApi.getInstance()!!.delegateToAgent(project.projectId(), "implement", anchor)
      // Awaiting null confirms that the sighting was removed once the task filled the body.
      awaitSighting(project, lineBreaks = null)
    }
    finally {
      TestHost.close(project)
    }
  }

  @Test
  fun `with the delegation flag off no sighting is recorded`() = runBlocking {
    val project = TestHost.openProject(delegationEnabled = false)
    try {
      TestHost.type(TestHost.openEditor(project, path, "<caret>\n"), "$signature {\n  \n}")
      // Waits 300 ms to give a sighting time to appear, before checking that none did.
      delay(300)
      assertNull(lineBreaksSeen(project))
    }
    finally {
      TestHost.close(project)
    }
  }
}
