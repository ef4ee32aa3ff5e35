/*
 * Tracks which text ranges of a document are claimed by delegation tasks, and keeps those ranges
 * in step as the document is edited. claimRegion runs on the EDT and clamps the anchor to the
 * document. It then records the claim in two places: a per-document DocumentRegionsTracker kept in
 * the document's user data, and this object's ClaimRegistry keyed by task id. Both hold immutable
 * snapshots that are swapped with compare-and-set loops, so concurrent callers retry instead of
 * locking. Releasing a claim clears both places, and disposing this object releases every claim
 * still registered.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationRegion
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskId
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

internal fun NextEditAgentDelegationAnchor.findDocumentOrNull(): Document? {
    // Yields null when no editor matches the anchor's editorId or that editor is already disposed.
    return editorId.findEditorOrNull()?.takeUnless { it.isDisposed }?.document
}

@ApiStatus.Internal
class NextEditAgentDelegationRegionTracker : Disposable {
  private val claimRegistry = AtomicReference(ClaimRegistry())

  suspend fun claimRegion(taskId: NextEditAgentDelegationTaskId, anchor: NextEditAgentDelegationAnchor): RegionClaim? {
    var acquiredClaim: RegionClaimImpl? = null
    try {
      return withContext(Dispatchers.EDT) {
        val document = anchor.findDocumentOrNull() ?: return@withContext null
        // Clamping keeps the region inside the text: with length 10, anchor 4..15 becomes 4..10,
        // and anchor 12..3 becomes the empty region 10..10.
        val startOffset = anchor.startOffset.coerceIn(0, document.textLength)
        val endOffset = anchor.endOffset.coerceIn(startOffset, document.textLength)
        val region = NextEditAgentDelegationRegion(startOffset, endOffset)
        // Null here means the document already holds a region for this task id.
        val tracker = document.claimRegion(taskId, region) ?: return@withContext null
        val claim = RegionClaimImpl(taskId, document, tracker)
        acquiredClaim = claim
        // Registration fails if this tracker is disposed or the task id is already registered; the
        // document-side claim is then undone so no orphan region stays tracked.
        if (!registerClaim(taskId, claim)) {
          claim.release()
          acquiredClaim = null
          return@withContext null
        }
        claim
      }
    }
    catch (error: Throwable) {
      // Any exception after the document claim was made, including one raised while leaving the
      // EDT context, releases that claim before rethrowing.
      acquiredClaim?.release()
      throw error
    }
  }

  @VisibleForTesting
  fun trackedRegions(document: Document): Map<NextEditAgentDelegationTaskId, NextEditAgentDelegationRegion> {
    return document.getUserData(REGIONS_KEY)?.regions() ?: emptyMap()
  }

  @VisibleForTesting
  fun isTracking(document: Document): Boolean {
    return document.getUserData(REGIONS_KEY) != null
  }

  override fun dispose() {
    // The update function may run more than once; the returned previous value shows whether this
    // call did the swap, so only the first dispose releases claims.
    val previousRegistry = claimRegistry.getAndUpdate { registry ->
      if (registry.disposed) {
        return@getAndUpdate registry
      }
      ClaimRegistry(disposed = true)
    }
    if (previousRegistry.disposed) {
      return
    }
    // Each release finds its entry already gone from the new registry, so unregisterClaim returns
    // at once and only the document region is freed.
    previousRegistry.claims.values.forEach { claim ->
      claim.release()
    }
  }

  /**
   * Disposed and duplicate cases return false without retrying; only a lost compare-and-set
   * re-reads and tries again.
   */
  private fun registerClaim(taskId: NextEditAgentDelegationTaskId, claim: RegionClaimImpl): Boolean {
    while (true) {
      val registry = claimRegistry.get()
      if (registry.disposed) {
        return false
      }
      if (registry.claims.containsKey(taskId)) {
        LOG.error("A region is already claimed for delegation task $taskId")
        return false
      }
      val nextRegistry = registry.copy(claims = registry.claims + (taskId to claim))
      if (claimRegistry.compareAndSet(registry, nextRegistry)) {
        return true
      }
    }
  }

  private fun unregisterClaim(taskId: NextEditAgentDelegationTaskId, claim: RegionClaimImpl) {
    while (true) {
      val currentRegistry = claimRegistry.get()
      // Removes the entry only while it is this exact claim object, so a late release can't drop a
      // newer claim with the same task id.
      if (currentRegistry.claims[taskId] != claim) {
        return
      }
      val nextRegistry = currentRegistry.copy(claims = currentRegistry.claims - taskId)
      if (claimRegistry.compareAndSet(currentRegistry, nextRegistry)) {
        return
      }
    }
  }

  /**
   * Immutable snapshot swapped as a whole; once disposed is true, no claim is ever added.
   */
  private data class ClaimRegistry(
    val claims: Map<NextEditAgentDelegationTaskId, RegionClaimImpl> = emptyMap(),
    val disposed: Boolean = false,
  )

  sealed interface RegionClaim {
    val document: Document

    val region: NextEditAgentDelegationRegion?

    fun release()
  }

  /**
   * Inner so that release can reach the owner's registry; the released flag makes release run its
   * body at most once.
   */
  private inner class RegionClaimImpl(
    private val taskId: NextEditAgentDelegationTaskId,
    override val document: Document,
    private val documentTracker: DocumentRegionsTracker,
  ) : RegionClaim {
    private val released = AtomicBoolean(false)

    override val region: NextEditAgentDelegationRegion?
      get() = documentTracker.region(taskId)

    override fun release() {
      if (!released.compareAndSet(false, true)) {
        return
      }
      unregisterClaim(taskId, this)
      documentTracker.release(taskId)
    }
  }

  /**
   * A CLOSED tracker is replaced by a new one; if the user data changed in the meantime,
   * tryCreateRegionsTracker returns null and the loop reads it again.
   */
  private fun Document.claimRegion(
    taskId: NextEditAgentDelegationTaskId,
    region: NextEditAgentDelegationRegion,
  ): DocumentRegionsTracker? {
    while (true) {
      val existingTracker = getUserData(REGIONS_KEY)
      if (existingTracker != null) {
        when (existingTracker.tryClaim(taskId, region)) {
          ClaimAttempt.CLAIMED -> return existingTracker
          ClaimAttempt.DUPLICATE -> return null
          ClaimAttempt.CLOSED -> Unit
        }
      }
      return tryCreateRegionsTracker(taskId, region, existingTracker) ?: continue
    }
  }

  private fun Document.tryCreateRegionsTracker(
    taskId: NextEditAgentDelegationTaskId,
    region: NextEditAgentDelegationRegion,
    expectedTracker: DocumentRegionsTracker?,
  ): DocumentRegionsTracker? {
    val holder = this as UserDataHolderEx
    val tracker = DocumentRegionsTracker(this, taskId, region)
    // The swap succeeds only while the key still holds expectedTracker, which is either null or a
    // closed tracker.
    if (!holder.replace(REGIONS_KEY, expectedTracker, tracker)) {
      Disposer.dispose(tracker)
      return null
    }
    try {
      // The tracker is passed as its own parent disposable, so disposing it also removes it as a
      // listener.
      addDocumentListener(tracker, tracker)
      return tracker
    }
    catch (error: Throwable) {
      // Undoes the install so the document never keeps a tracker that isn't listening.
      holder.replace(REGIONS_KEY, tracker, null)
      Disposer.dispose(tracker)
      throw error
    }
  }

  private class DocumentRegionsTracker(
    private val document: Document,
    taskId: NextEditAgentDelegationTaskId,
    region: NextEditAgentDelegationRegion,
  ) : BulkAwareDocumentListener,
    Disposable {
    // null once the tracker has been closed
    private val state = AtomicReference<Map<NextEditAgentDelegationTaskId, NextEditAgentDelegationRegion>?>(mapOf(taskId to region))

    /**
     * CLOSED tells the caller the state is null and a fresh tracker must be installed.
     */
    fun tryClaim(taskId: NextEditAgentDelegationTaskId, region: NextEditAgentDelegationRegion): ClaimAttempt {
      while (true) {
        val regions = state.get() ?: return ClaimAttempt.CLOSED
        if (regions.containsKey(taskId)) {
          LOG.error("A region is already claimed for delegation task $taskId")
          return ClaimAttempt.DUPLICATE
        }
        val nextRegions = regions + (taskId to region)
        if (state.compareAndSet(regions, nextRegions)) {
          return ClaimAttempt.CLAIMED
        }
      }
    }

    fun region(taskId: NextEditAgentDelegationTaskId): NextEditAgentDelegationRegion? {
      return state.get()?.get(taskId)
    }

    fun regions(): Map<NextEditAgentDelegationTaskId, NextEditAgentDelegationRegion> {
      return state.get() ?: emptyMap()
    }

    /**
     * Removing the last region sets the state to null before detaching. A concurrent tryClaim then
     * sees CLOSED and installs a new tracker, rather than adding to one that is going away.
     */
    fun release(taskId: NextEditAgentDelegationTaskId) {
      while (true) {
        val regions = state.get() ?: return
        if (!regions.containsKey(taskId)) {
          return
        }
        val nextRegions = regions - taskId
        if (nextRegions.isNotEmpty()) {
          if (state.compareAndSet(regions, nextRegions)) {
            return
          }
          continue
        }
        // the last region is gone: close the tracker and detach it from the document
        if (!state.compareAndSet(regions, null)) {
          continue
        }
        (document as UserDataHolderEx).replace(REGIONS_KEY, this, null)
        Disposer.dispose(this)
        return
      }
    }

    /**
     * Rebuilds every region through applyChange and retries if a claim or release changed the map
     * meanwhile; does nothing once the tracker is closed.
     */
    override fun documentChanged(event: DocumentEvent) {
      while (true) {
        val regions = state.get() ?: return
        val nextRegions = regions.mapValues { (_, region) ->
          region.applyChange(event)
        }
        if (state.compareAndSet(regions, nextRegions)) {
          return
        }
      }
    }

    override fun dispose() {
      // After this, late claims get CLOSED and further document events are ignored.
      state.set(null)
    }
  }

  private enum class ClaimAttempt {
    CLAIMED,
    CLOSED,
    DUPLICATE,
  }

  companion object {
    /**
     * At most one tracker per document is stored under this key.
     */
    private val REGIONS_KEY: Key<DocumentRegionsTracker> = Key.create<DocumentRegionsTracker>("NextEditAgentDelegationRegions")
    private val LOG = BackendNextEditDiagnosticsLogger(thisLogger())
  }
}
