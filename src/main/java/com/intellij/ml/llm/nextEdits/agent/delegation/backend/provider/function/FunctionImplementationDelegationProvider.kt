/*
 * Builds an agent-delegation proposal that asks a coding agent to implement or finish one function
 * in the current file. `collectTargetContext` finds the target function under a read action with
 * committed documents, and `collectRecentHistoryActions` turns recent file changes into filtered
 * unified-diff hunks. `getProposal` fills the prompt template with the target and that history,
 * then wraps it as a high-priority AI proposal. Callers therefore gather the target context and
 * the history list before calling `getProposal`.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerKind
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.DelegationTargetContext
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.NextEditFunctionAgentDelegation
import com.intellij.ml.llm.nextEdits.backend.diff.TextDiffUtils
import com.intellij.ml.llm.nextEdits.backend.history.NextEditFileChange as HistoryFileChange
import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentFileChangesProvider
import com.intellij.ml.llm.nextEdits.backend.language.NextEditImportStatementDetector
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.NextEditFileChange
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePathForDocumentProvider
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.diff.Change
import com.intellij.ml.llm.nextEdits.common.diff.shiftLines
import com.intellij.ml.llm.nextEdits.common.diff.toGitDiffString
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.ml.llm.nextEdits.common.provider.NextEditSuggestionPriority
import com.intellij.ml.llm.nextEdits.common.provider.SuggestionId
import com.intellij.ml.llm.nextEdits.common.provider.SuggestionKind
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry

import java.util.Locale

object FunctionImplementationDelegationProvider {
  /**
   * Returned by `renderRecentHistoryActions` for an empty list, so the prompt's history block is
   * never blank.
   */
  const val NO_RECENT_HISTORY_ACTIONS: String = "(none)"

  /**
   * Caps both the number of changes requested from the history provider and the number of hunks
   * kept after they are flattened and filtered.
   */
  private const val MAX_HISTORY_ITEMS = 7

  /**
   * A hunk is dropped once old plus new line counts reach this value: 50 + 30 = 80 is rejected,
   * while 50 + 29 is kept.
   */
  private const val MAX_HISTORY_HUNK_LINES = 80

  /**
   * Placeholders are filled in this order: task instruction, file name, first line, last line,
   * lowercase language for the code fence, function text with cursor, and rendered history. The
   * order must match the arguments in `buildDelegationPrompt`.
   */
  private const val DELEGATION_PROMPT_TEMPLATE: String =
    """%s
Prefer the existing patterns in the target file and make one focused edit. Inspect other files or symbols only
when the implementation cannot be inferred locally. Cover the function inputs and obvious required side effects.

Target: `%s`
Lines: %d-%d
```%s
%s
```

Recent edit history (most recent last):

```
%s
```

Change only this function and required imports. Do not add tests, run broad validation, or modify unrelated code.
Use the minimum number of steps needed to produce the edit."""

  /**
   * Returns null when the request language has no function delegation context, or when that
   * context finds no target. Committed documents keep the PSI in step with the editor text.
   */
  suspend fun collectTargetContext(request: BackendNextEditRequest): DelegationTargetContext? {
    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(request.project)) {
      request.language
        .let(FunctionDelegationContext::getOrNull)
        ?.collectDelegationTargetContext(request)
    }
  }

  /**
   * Returns null when the PSI file has no virtual file or the target range is no longer valid. The
   * proposal is anchored at the validated text range, while the delegation itself receives the raw
   * range.
   */
  fun DelegationTargetContext.getProposal(
    request: BackendNextEditRequest,
    recentHistoryActions: List<RecentHistoryAction>,
    triggerKind: DelegationTriggerKind = DelegationTriggerKind.FUNCTION_EMPTY_BODY,
  ): NextEditProposal.AgentDelegation? {
    val path = request.psiFile.virtualFile?.path ?: return null
    val proposalRange = declarationRange() ?: return null
    val delegation = NextEditFunctionAgentDelegation(
      prompt = buildDelegationPrompt(this, request, recentHistoryActions, triggerKind),
      filePath = path,
      declarationRange = range,
      functionName = functionName,
    )

    return NextEditProposal.AgentDelegation(delegation, proposalRange, SuggestionKind.AI, SuggestionId(), path, NextEditSuggestionPriority.HIGH)
  }

  private fun buildDelegationPrompt(
    target: DelegationTargetContext,
    request: BackendNextEditRequest,
    recentHistoryActions: List<RecentHistoryAction>,
    triggerKind: DelegationTriggerKind,
  ): String {
    // Uses the provider's path for the editor document when there is one, otherwise just the PSI
    // file name.
    val fileName = NextEditFilePathForDocumentProvider.getInstance(request.project)
      .getPathOrNull(request.editor.document)
      ?.value
      ?: request.psiFile.name

    return DELEGATION_PROMPT_TEMPLATE.format(
      taskInstruction(triggerKind),
      fileName,
      target.lines.first,
      target.lines.last,
      request.language.displayName.lowercase(Locale.ROOT),
      target.textWithCursor,
      renderRecentHistoryActions(recentHistoryActions),
    )
  }

  /**
   * Supplies the first line of the prompt; the partly-implemented case tells the agent to keep and
   * extend existing code.
   */
  private fun taskInstruction(triggerKind: DelegationTriggerKind): String = when (triggerKind) {
    DelegationTriggerKind.FUNCTION_EMPTY_BODY ->
      "Implement the full function body from its signature and recent edits."
    DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED ->
      "Complete the partially implemented function body from its signature, the existing partial code, and recent edits. " +
      "Preserve the existing code and its apparent intent; extend and fix it rather than rewriting it, " +
      "unless it clearly contradicts the signature or the recent edits."
  }

  /**
   * Each change may split into several hunks, so sorting by timestamp before `takeLast` keeps the
   * newest hunks in oldest-first order, matching "most recent last". Filtering runs before
   * `takeLast`, so rejected hunks do not use up slots.
   */
  suspend fun collectRecentHistoryActions(request: BackendNextEditRequest): List<RecentHistoryAction> {
    return NextEditRecentFileChangesProvider.getInstance(request.project)
      .getMostRecentChanges(MAX_HISTORY_ITEMS)
      .flatMap { (path, change) -> change.toFileChanges(path) }
      .sortedBy { it.timestamp }
      .filter { change -> change.acceptsHistory(request) }
      .takeLast(MAX_HISTORY_ITEMS)
      .let { recentChanges ->
        readAction {
          recentChanges.mapNotNull { change -> change.toRecentHistoryAction(request.project) }
        }
      }
  }

  data class RecentHistoryAction(
    val filePath: String,
    val unifiedDiff: String,
  )

  /**
   * Pairs the hunk's git-style diff text with the path string.
   */
  private fun NextEditFileChange.toRecentHistoryAction(project: Project): RecentHistoryAction {
    return hunk.toGitDiffString().let { gitDiff -> RecentHistoryAction(path.value, gitDiff) }
  }

  private fun HistoryFileChange.toFileChanges(path: NextEditFilePath): List<NextEditFileChange> {
    val oldContext = buildString {
      append(contextBefore)
      append(oldFragment)
      append(contextAfter)
    }

    val newContext = buildString {
      append(contextBefore)
      append(newFragment)
      append(contextAfter)
    }

    return TextDiffUtils.diff(oldContext, newContext).shiftLines(contextStartLine).hunks
      .map { hunk ->
        NextEditFileChange(
          path = path,
          hunk = hunk,
          timestamp = timestamp,
        )
      }
  }

  private fun NextEditFileChange.acceptsHistory(request: BackendNextEditRequest): Boolean {
    return !hunkIsTooLarge() && !changesOnlyImportStatements(request)
  }

  private fun NextEditFileChange.hunkIsTooLarge(): Boolean {
    return hunk.sourceLength + hunk.targetLength >= MAX_HISTORY_HUNK_LINES
  }

  /**
   * With the registry flag off, nothing counts as import-only. Only non-blank added or deleted
   * lines are checked, because `&&` binds tighter than `||`. Any non-import line returns false, so
   * the result is true only when at least one import line changed.
   */
  private fun NextEditFileChange.changesOnlyImportStatements(request: BackendNextEditRequest): Boolean {
    if (!Registry.`is`("llm.nextEdit.filter.import.statement.changes.in.history")) return false

    val importDetector = NextEditImportStatementDetector.getOrDefault(request.language)
    var hasImportChanges = false
    for (lineChange in hunk.changes) {
      if (lineChange.type != Change.Type.Deletion && lineChange.type != Change.Type.Addition || lineChange.content.isBlank()) continue

      if (!importDetector.isImportStatement(lineChange.content)) return false

      hasImportChanges = true
    }
    return hasImportChanges
  }

  /**
   * Each entry gets matching `---`/`+++` headers, its diff ending in a newline, and a blank
   * separator line. `trimEnd` then removes the trailing blank space after the last entry.
   */
  internal fun renderRecentHistoryActions(recentHistoryActions: List<RecentHistoryAction>): String {
    if (recentHistoryActions.isEmpty()) return NO_RECENT_HISTORY_ACTIONS

    return buildString {
      recentHistoryActions.forEach { item ->
        appendLine("--- ${item.filePath}")
        appendLine("+++ ${item.filePath}")
        append(item.unifiedDiff)
        if (!item.unifiedDiff.endsWith("\n")) {
          appendLine()
        }
        appendLine()
      }
    }.trimEnd()
  }
}

/**
 * Returns null instead of a text range when `range` reports itself invalid.
 */
internal fun DelegationTargetContext.declarationRange(): TextRange? {
    if (!range.isValid) return null
    return range.textRange
}
