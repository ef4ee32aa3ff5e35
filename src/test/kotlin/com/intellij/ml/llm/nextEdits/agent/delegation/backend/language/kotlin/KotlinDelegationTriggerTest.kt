/*
 * Checks the Kotlin delegation trigger on small one-file snippets. Each snippet opens in its own
 * editor, and the language of the built request picks the trigger. The result names where the
 * caret sits (body or signature) and the kind (an empty body), or it is null when nothing fires.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.kotlin

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.TestHost
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTrigger
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerKind.FUNCTION_EMPTY_BODY
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation.FUNCTION_BODY
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation.FUNCTION_SIGNATURE
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class KotlinDelegationTriggerTest {
  @Test
  fun `an empty body triggers in the body and on a correct signature, code without a sighting does not`() = runBlocking {
    val project = TestHost.openProject()
    try {
      var files = 0
      suspend fun trigger(text: String): DelegationTriggerResult? {
        // The counter gives every snippet its own path (T0.kt, T1.kt and so on), so no two
        // snippets share a file.
        val request = TestHost.request(TestHost.openEditor(project, "src/T${files++}.kt", text))
        // The !! fails the test outright when no trigger is registered for the request's language.
        return DelegationTrigger.getOrNull(request.language)!!.checkTrigger(request)
      }
      assertEquals(DelegationTriggerResult(FUNCTION_BODY, FUNCTION_EMPTY_BODY), trigger("fun f(a: Int): Int {\n  <caret>\n}\n"))
      assertEquals(DelegationTriggerResult(FUNCTION_SIGNATURE, FUNCTION_EMPTY_BODY), trigger("fun f(a<caret>: Int): Int {\n}\n"))
      // A stray brace in the signature is a syntax error there.
      assertNull(trigger("fun f(a<caret>: Int}): Int {\n}\n"))
      assertNull(trigger("fun f(a: Int): Int {\n  return <caret>a\n}\n"))
      assertNull(trigger("val x = <caret>1\n"))
    }
    finally {
      TestHost.close(project)
    }
  }
}
