/*
 * Checks how the function delegation provider turns recent typing into history. Each typed chunk
 * becomes an action with a unified diff. The eighty-line insert is expected to be left out as too
 * large, and the import hunk disappears once the registry filter is switched on.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.TestHost
import com.intellij.openapi.util.registry.Registry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class FunctionImplementationDelegationProviderTest {
  @Test
  fun `the history leaves out large hunks, and import-only hunks when the filter is on`() = runBlocking {
    val project = TestHost.openProject()
    try {
      val editor = TestHost.openEditor(project, "src/H.kt", "<caret>\nfun f() {\n}\n")
      TestHost.type(editor, "import a.b\n")
      TestHost.type(editor, (1..80).joinToString("") { "val v$it = $it\n" })
      TestHost.type(editor, "val answer = 42\n")
      val provider = FunctionImplementationDelegationProvider
      suspend fun addedLines() = provider.collectRecentHistoryActions(TestHost.request(editor))
        .map { action -> action.unifiedDiff.lines().filter { it.startsWith("+") } }

      assertEquals(listOf(listOf("+import a.b"), listOf("+val answer = 42")), addedLines())
      Registry.get("llm.nextEdit.filter.import.statement.changes.in.history").setValue(true)
      assertEquals(listOf(listOf("+val answer = 42")), addedLines())
      // An empty list renders as the provider's fixed placeholder text.
      assertEquals(FunctionImplementationDelegationProvider.NO_RECENT_HISTORY_ACTIONS, provider.renderRecentHistoryActions(emptyList()))
    }
    finally {
      // Resetting the flag even when an assertion fails keeps later tests on its default.
      Registry.get("llm.nextEdit.filter.import.statement.changes.in.history").resetToDefault()
      TestHost.close(project)
    }
  }
}
