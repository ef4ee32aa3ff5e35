package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.ml.llm.nextEdits.backend.history.NextEditTemporalHistoryPipeline
import com.intellij.ml.llm.nextEdits.backend.history.SemanticWarmupHint
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

/**
 * Watches debounced document changes and records functions declared with an empty body as
 * delegation sightings. A sighting is recorded only if the trigger's body at the changed offset
 * is empty; [dropSightingIfImplementedFunctionAt] removes the
 * [DelegationEmptyBodySightings] entry for a declaration once its body is no longer empty.
 */
@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class DelegationEmptyBodyChangeTracker(private val project: Project, scope: CoroutineScope) {

  init {
    if (!application.isUnitTestMode) {
      // Change-driven detection is gated by the delegation flag.
      scope.launch {
        // collectLatest cancels the pending delay and analysis when a newer hint arrives, so a
        // burst of edits only analyses the last change once the debounce elapses.
        NextEditTemporalHistoryPipeline.getInstance(project).semanticWarmupHints.collectLatest { hint ->
          try {
            // The flag is read per hint, so turning it off at runtime stops analysis without
            // cancelling the collector.
            if (!isDelegationEnabled()) return@collectLatest
            if (hint is SemanticWarmupHint.DocumentChanged) {
              // A hint is dropped unless no newer one arrives within this delay. With the default
              // registry value of 300, typing every 100 ms never reaches analysis until the typing
              // pauses.
              delay(debounceMs().toDuration(DurationUnit.MILLISECONDS))
              analyzeChange(hint.document, hint.offset)
            }
          }
          catch (e: Exception) {
            // Cancellation and other control-flow exceptions must propagate so collectLatest can
            // cancel this hint. Only real failures are logged, and the collector keeps running.
            e.rethrowControlFlowException()
            LOG.warn("Error while tracking empty-body functions from a document change", e)
          }
        }
      }
    }
  }

  private suspend fun analyzeChange(document: Document, offset: Int) {
    // A document with no PSI file, for example a non-project or binary document, is ignored.
    val psiFile = readAction { PsiDocumentManager.getInstance(project).getPsiFile(document) } ?: return

    recordSightingIfEmptyFunctionAt(psiFile, offset)
  }

  /**
   * Re-resolves the function at [offset] and, if its body is empty, records it as a sighting.
   * Exposed so the whole guard chain is unit-testable without the edit-event pipeline;
   * production code reaches it only through [analyzeChange]. The trigger match is resolved under
   * [ReadConstraint.withDocumentsCommitted] so it is never resolved against an uncommitted
   * document.
   */
  @VisibleForTesting
  suspend fun recordSightingIfEmptyFunctionAt(psiFile: PsiFile, offset: Int) {
    // Returning null from any guard skips recording. Only an empty body in a file with a
    // resolvable path is recorded.
    val (filePath, match) = constrainedReadAction(ReadConstraint.withDocumentsCommitted(project)) {
      val match = findTriggerMatch(psiFile, offset) ?: return@constrainedReadAction null
      if (!match.bodyIsEmpty) return@constrainedReadAction null
      val filePath = NextEditFilePath.of(psiFile)?.value ?: return@constrainedReadAction null
      filePath to match
    } ?: return

    // Recording happens after the read action, so the read lock is not held while the sightings
    // store is updated.
    DelegationEmptyBodySightings.getInstance(project).recordEmptySighting(filePath, match.signatureText, match.bodyLineBreakCount)
  }

  /**
   * Removes the empty sighting for the function at [offset] in [document] once its body is no
   * longer empty. Per-declaration only: sightings for other empty functions in the same file
   * are kept. The match is resolved under [ReadConstraint.withDocumentsCommitted] so an
   * uncommitted document is never read.
   */
  suspend fun dropSightingIfImplementedFunctionAt(document: Document, offset: Int) {
    val sighting = constrainedReadAction(ReadConstraint.withDocumentsCommitted(project)) {
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document)
                    ?: return@constrainedReadAction null
      val match = findTriggerMatch(psiFile, offset) ?: return@constrainedReadAction null
      // A still-empty body keeps its sighting. Only an implemented body removes it.
      if (match.bodyIsEmpty) return@constrainedReadAction null
      val filePath = NextEditFilePath.of(psiFile)?.value ?: return@constrainedReadAction null
      filePath to match.signatureText
    } ?: return

    DelegationEmptyBodySightings.getInstance(project).removeEmptySighting(sighting.first, sighting.second)
  }

  @RequiresReadLock
  private fun findTriggerMatch(psiFile: PsiFile, offset: Int): DelegationTriggerMatch? {
    // Languages without a registered trigger yield no match, so files in them never record or drop
    // sightings.
    val trigger = DelegationTrigger.getOrNull(psiFile.language) ?: return null
    return trigger.findTriggerMatch(psiFile, offset)
  }

  /**
   * Read on every hint, so a registry change applies to the next edit.
   */
  private fun debounceMs(): Long =
    Registry.intValue("llm.nextEdit.agent.delegation.emptySighting.debounce.ms", 300).toLong()

  companion object {
    private val LOG = logger<DelegationEmptyBodyChangeTracker>()

    fun getInstance(project: Project): DelegationEmptyBodyChangeTracker =
      project.service<DelegationEmptyBodyChangeTracker>()

    /**
     * Also the startup activity's gate to materialising this service.
     */
    internal fun isDelegationEnabled(): Boolean =
      Registry.`is`("llm.nextEdit.agent.delegation.enabled", false)
  }
}
