/*
 * Drives the agent-delegation next-edit provider against the test host. A stubbed LLM client
 * answers every classifier call with one fixed score. The provider builds a suggestion from an
 * editor request, and a reporter records what the function lookup and the classifier saw. The
 * tests cover an accepted delegation and its prompt, the cases that give no suggestion, and which
 * trigger reasons the provider accepts.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider

import com.intellij.ml.llm.grazie.client.GrazieApiClient
import com.intellij.ml.llm.grazie.client.GrazieApiClientProvider
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.TestHost
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.CURSOR_MARKER
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.BackendNextEditSuggestionProvider
import com.intellij.ml.llm.nextEdits.common.DelegateClassificationResult
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NextEditSuggestionLlmAgentDelegationProviderTest {
  /**
   * Looked up on each access; single() fails the test unless exactly one provider of this type is
   * registered.
   */
  private val provider
    get() = BackendNextEditSuggestionProvider.EP_NAME.extensionList.filterIsInstance<NextEditSuggestionLlmAgentDelegationProvider>().single()

  private suspend fun suggest(editor: Editor, reporter: NextEditProviderReporter) =
    provider.provideSuggestion(TestHost.request(editor), reporter) { true }

  private fun withProject(score: Double, test: suspend (com.intellij.openapi.project.Project) -> Unit) = runBlocking {
    val project = TestHost.openProject()
    // Every request to the signed-in client gets the same JSON reply, so the score fixes the
    // classifier's answer for the whole test; the finally block signs out before the project
    // closes.
    GrazieApiClientProvider.signIn(GrazieApiClient { """{"reasoning": "r", "score": $score}""" })
    try {
      test(project)
    }
    finally {
      GrazieApiClientProvider.signOut()
      TestHost.close(project)
    }
  }

  @Test
  fun `an empty function being written is offered for delegation when the classifier scores it high`() = withProject(2.4) { project ->
    val editor = TestHost.openEditor(project, "src/Stats.kt", "fun median(<caret>): Double {\n  \n}\n")
    TestHost.type(editor, "values: List<Int>")
    // After the parameter is typed, the caret goes four characters past the body's opening brace
    // (past the brace, the newline and two spaces), which is where CURSOR_MARKER appears in the
    // expected prompt.
    editor.caretModel.moveToOffset(editor.document.text.indexOf("{\n") + 4)

    val reporter = NextEditProviderReporter()
    val proposal = assertIs<NextEditProposal.AgentDelegation>(assertNotNull(suggest(editor, reporter)).proposal)
    val prompt = proposal.delegation.prompt
    assertTrue("```kotlin\nfun median(values: List<Int>): Double {\n  $CURSOR_MARKER\n}\n```" in prompt, prompt)
    // The typed signature also appears as an added diff line, so the prompt carries the recent
    // edit.
    assertTrue("+fun median(values: List<Int>): Double {" in prompt, prompt)
    assertEquals("Delegate the implementation of median to an agent", proposal.delegation.shortcutHint().text)
    assertEquals(DelegateClassificationResult.FUNCTION_IMPLEMENTATION_DELEGATION, reporter.classifiers.single().predictedDecision)
  }

  @Test
  fun `no suggestion under the threshold or with the flag off, and no report outside a function`() = withProject(1.0) { project ->
    val editor = TestHost.openEditor(project, "src/Util.kt", "val limit = 3\n<caret>\nfun clamp(x: Int): Int {\n  \n}\n")
    val outside = NextEditProviderReporter()
    assertNull(suggest(editor, outside))
    assertTrue(outside.functionImplementations.isEmpty())

    editor.caretModel.moveToOffset(editor.document.text.indexOf("{\n") + 4)
    val low = NextEditProviderReporter()
    assertNull(suggest(editor, low))
    // Score 1.0 gives no suggestion, yet the classifier still runs and is reported with
    // NO_DELEGATION.
    assertEquals(DelegateClassificationResult.NO_DELEGATION, low.classifiers.single().predictedDecision)

    // With this flag off, the function is still found and recorded, but the classifier is never
    // called.
    Registry.get("llm.nextEdit.agent.delegation.enabled").setValue(false)
    val off = NextEditProviderReporter()
    assertNull(suggest(editor, off))
    assertEquals("fun clamp(x: Int): Int", off.functionImplementations.single().signatureText)
    assertTrue(off.classifiers.isEmpty())
  }

  @Test
  fun `restarts after highlighting and unknown reasons are not supported`() = withProject(0.0) { project ->
    val editor = TestHost.openEditor(project, "src/A.kt", "fun a() {}\n")
    // Every trigger reason is tried; only these two are expected to be refused, in enum order.
    val refused = NextEditTriggerReason.entries.filterNot { provider.supports(TestHost.request(editor, it)) }
    assertEquals(listOf(NextEditTriggerReason.RESTART_AFTER_HIGHLIGHTING_FINISHED, NextEditTriggerReason.UNKNOWN), refused)
  }
}
