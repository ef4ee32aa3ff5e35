/*
 * Checks which declaration the Kotlin function delegation context picks for the caret. The target
 * text is read inside a read action and comes back with CURSOR_MARKER where the caret was, or as
 * null when no declaration claims the caret.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.TestHost
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.CURSOR_MARKER
import com.intellij.openapi.application.readAction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class FunctionDelegationContextBaseTest {
  @Test
  fun `the caret belongs to a declaration at its end offset, and past it only after an unfinished one and blanks`() = runBlocking {
    val project = TestHost.openProject()
    try {
      var files = 0
      suspend fun targetText(text: String): String? {
        val request = TestHost.request(TestHost.openEditor(project, "src/F${files++}.kt", text))
        val context = FunctionDelegationContext.getOrNull(request.language)!!
        return readAction { context.collectDelegationTargetContext(request) }?.textWithCursor
      }
      assertEquals("fun done() {}$CURSOR_MARKER", targetText("fun done() {}<caret>\nval x = 1\n"))
      // An unclosed parameter list lets a caret past blank lines still belong to that function;
      // after a closed declaration, the same caret belongs to none.
      assertEquals("fun open(a: Int\n\n  $CURSOR_MARKER", targetText("fun open(a: Int\n\n  <caret>"))
      assertNull(targetText("fun done() {}\n\n  <caret>"))
    }
    finally {
      TestHost.close(project)
    }
  }
}
