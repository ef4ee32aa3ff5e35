/*
 * Tests DelegateLLMClassifier: inference through a signed-in client with caching of the answer,
 * and how a reply's text becomes a score and then a classification.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.ml.llm.grazie.adapters.LLMChatMessage
import com.intellij.ml.llm.grazie.adapters.LLMChatRole
import com.intellij.ml.llm.grazie.client.GrazieApiClient
import com.intellij.ml.llm.grazie.client.GrazieApiClientProvider
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.TestHost
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.CURSOR_MARKER
import com.intellij.ml.llm.nextEdits.common.DelegateClassificationResult.FUNCTION_IMPLEMENTATION_DELEGATION
import com.intellij.ml.llm.nextEdits.common.DelegateClassificationResult.NO_DELEGATION
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DelegateLLMClassifierTest {
  @Test
  fun `runInference gives no result without a client, asks a signed-in one once, then answers from the cache`() = runBlocking {
    val project = TestHost.openProject()
    try {
      val editor = TestHost.openEditor(project, "src/Add.kt", "fun add(a: Int, b: Int): Int {\n  <caret>\n}\n")
      val request = TestHost.request(editor)
      val classifier = DelegateLLMClassifier.getOrNull(request.language)!!
      // With no client signed in yet, inference yields NoResult.
      assertIs<DelegateClassifierInference.NoResult>(classifier.runInference(request, emptyList()))

      val asked = mutableListOf<List<LLMChatMessage>>()
      // The fake client records each message list it receives and always replies with a score of
      // 2.4, which is enough for delegation.
      GrazieApiClientProvider.signIn(GrazieApiClient { messages -> asked += messages; """{"reasoning": "clear", "score": 2.4}""" })
      val first = assertIs<DelegateClassifierInference.Completed>(classifier.runInference(request, emptyList()))
      assertEquals(FUNCTION_IMPLEMENTATION_DELEGATION, first.result)
      assertFalse(first.fromCache)
      // There was exactly one call with a system and a user message, and the full prompt is their
      // texts joined by a blank line.
      val (system, user) = asked.single()
      assertEquals(listOf(LLMChatRole.SYSTEM, LLMChatRole.USER), asked.single().map { it.role })
      assertEquals("${system.text}\n\n${user.text}", first.fullPrompt)
      // The user text must contain the cursor marker directly after the opening brace of the
      // signature.
      assertTrue("fun add(a: Int, b: Int): Int {$CURSOR_MARKER" in user.text, user.text)

      // The same request again is answered from the cache: fromCache is true, the prompt is
      // unchanged and the client still saw only one call.
      val second = assertIs<DelegateClassifierInference.Completed>(classifier.runInference(request, emptyList()))
      assertTrue(second.fromCache)
      assertEquals(first.fullPrompt, second.fullPrompt)
      assertEquals(1, asked.size)
    }
    finally {
      // Signing out in finally means later tests start without a client.
      GrazieApiClientProvider.signOut()
      TestHost.close(project)
    }
  }

  @Test
  fun `scores come from JSON, prose, fences or bare numbers, clamped, and meet the threshold`() {
    // Scores above 3 are clamped to 3.0 and negatives to 0.0, a quoted number still counts, and
    // NaN or a reply without a score gives null.
    val cases = mapOf<String, Double?>(
      """{"reasoning": "r", "score": 2.5}""" to 2.5,
      """Here it is: {"score": 1.2} as asked""" to 1.2,
      "```json\n{\"score\": 2.0}\n```" to 2.0,
      " 2.4 " to 2.4,
      """{"score": "2.5"}""" to 2.5,
      """{"score": 4.2}""" to 3.0,
      "-1" to 0.0,
      "NaN" to null,
      """{"reasoning": "no score"}""" to null,
      "no score here" to null,
    )
    cases.forEach { (reply, score) -> assertEquals(score, parseClassifierScore(reply), reply) }
    // The threshold itself counts as delegation, so the comparison is inclusive; 1.79 and a
    // missing score do not.
    assertEquals(FUNCTION_IMPLEMENTATION_DELEGATION, toClassificationResult(AGENT_DELEGATION_SCORE_THRESHOLD))
    assertEquals(NO_DELEGATION, toClassificationResult(1.79))
    assertEquals(NO_DELEGATION, toClassificationResult(null))
  }
}
