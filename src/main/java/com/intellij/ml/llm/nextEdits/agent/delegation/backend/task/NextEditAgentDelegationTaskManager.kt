package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.agents.acp.client.settings.AcpConfigOptionsManager
import com.intellij.ml.llm.agents.acp.client.settings.ConfigOptionsDefaultAgentOverride
import com.intellij.ml.llm.chat.session.ChatSessionEvent
import com.intellij.ml.llm.chat.session.FrontendSession
import com.intellij.ml.llm.chat.shared.ChatHistoryAgentStatus
import com.intellij.ml.llm.chat.shared.ChatSessionId
import com.intellij.ml.llm.core.chat.session.ChatCreationContext
import com.intellij.ml.llm.core.chat.session.ChatOrigin
import com.intellij.ml.llm.core.chat.session.ChatSessionHost
import com.intellij.ml.llm.core.chat.session.ChatSessionState
import com.intellij.ml.llm.core.chat.session.ChatSourceAction
import com.intellij.ml.llm.core.chat.session.createUserMessage
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.ml.llm.core.chat.ui.chat.input.chatModeSelector.NewChatMode
import com.intellij.ml.llm.core.chat.ui.list.history.AgentBusyStatusTracker
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationEmptyBodyChangeTracker
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NEXT_EDIT_AGENT_DELEGATION_TASK_TOPIC
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationRegion
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskEvent
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskId
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskOutcome
import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.editorIdOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.project.projectId
import com.intellij.platform.rpc.topics.broadcast
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

/**
 * Owns the lifecycle of Next Edit agent delegation tasks: creates a dedicated agentic chat session per task,
 * sends the prompt, tracks the task's completion and broadcasts the delegation task events.
 *
 * A new delegation is rejected while an active task already covers the region the new anchor targets.
 */
@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class NextEditAgentDelegationTaskManager(internal val project: Project, private val cs: CoroutineScope) : Disposable {

    companion object {
        private val LOG = Logger.getInstance(NextEditAgentDelegationTaskManager::class.java)

        /** How long readiness to finish must hold before the turn counts as finished. */
        private const val IDLE_STABILIZATION_MS = 1_000L

        fun getInstance(project: Project): NextEditAgentDelegationTaskManager = project.service()
    }

    /** Copy-on-write registry, updated by compare-and-set. */
    private val taskRegistry = AtomicReference(TaskRegistry())

    private val regionTracker = NextEditAgentDelegationRegionTracker()

    /** Whether a created or running task covers the given [anchor]. */
    fun hasActiveTask(anchor: NextEditAgentDelegationAnchor?): Boolean {
        val snapshot = taskRegistry.get()
        if (snapshot.tasks.isEmpty()) return false
        val anchorDocument = anchor?.findDocumentOrNull()
        return hasActiveTask(snapshot.tasks.values, anchor, anchorDocument)
    }

    private fun hasActiveTask(
        tasks: Collection<TaskHandle>,
        anchor: NextEditAgentDelegationAnchor?,
        anchorDocument: Document?,
    ): Boolean =
        tasks.any { task -> task.state.get().let { it is TaskState.Created || it is TaskState.Running } && task.covers(anchor, anchorDocument) }

    /**
     * Whether this task's region overlaps [anchor]; a task without a region, or a null [anchor], covers
     * everything. Document identity is compared when both documents are known, editor ids otherwise.
     */
    private fun TaskHandle.covers(anchor: NextEditAgentDelegationAnchor?, anchorDocument: Document?): Boolean {
        val taskRegion = currentRegion(project) ?: return true
        if (anchor == null) return true
        // Inclusive on both ends: regions that only touch, such as [10, 20] and [20, 30], count as
        // overlapping.
        val overlaps = taskRegion.startOffset <= anchor.endOffset && anchor.startOffset <= taskRegion.endOffset
        val pinned = pinnedDocument()
        // Documents are compared when both are known because the claimed region follows edits
        // while the editor ids may differ; otherwise the editor ids of the regions are compared.
        return if (pinned != null && anchorDocument != null) pinned == anchorDocument && overlaps
        else taskRegion.editorId == anchor.editorId && overlaps
    }

    /**
     * Creates a dedicated agentic chat session, registers the delegation task and sends the [prompt] as a
     * user request. Returns null when a delegation task is already active for the requested region, or
     * when the created session cannot be used for the delegation.
     *
     * @param agentConfigOptions config options registered for the agent session of the task.
     */
    suspend fun createAndStartTask(
        prompt: String,
        agentMode: NewChatMode.Agent,
        anchor: NextEditAgentDelegationAnchor? = null,
        agentConfigOptions: Map<String, String> = emptyMap(),
    ): TaskCreationResult? {
        if (hasActiveTask(anchor)) {
            LOG.info("Rejecting agent delegation: another delegation task is already active for this region")
            return null
        }
        val chatSessionHost = project.serviceAsync<ChatSessionHost>()
        val chat = chatSessionHost.createChatSession(
            ChatCreationContext(
                origin = ChatOrigin.AIAssistantTool,
                activationSource = ChatSourceAction.NEW_CHAT,
                promptData = null,
                newChatMode = agentMode,
                initialCommand = null,
                initialCodeSelection = null,
                canOpenEditor = false,
                isAgentDelegation = true,
                canPinTab = true,
            ),
        )
        // Only a ChatSessionImpl can be opened from the frontend; any other session is discarded.
        val chatImpl = chat as? ChatSessionImpl ?: run {
            LOG.warn("Cannot register agent delegation task: the created chat session cannot be opened from frontend")
            // The discarded session is removed on the EDT.
            withContext(Dispatchers.EDT) {
                project.serviceAsync<ChatSessionHost>().removeChatSession(chat)
            }
            return null
        }
        // Without a frontend session there are no state or event flows to watch for completion.
        if (chatImpl.frontendSession == null) {
            LOG.warn("Cannot register agent delegation task: the created chat session is not agentic")
            return null
        }
        registerAgentConfigOverrides(chatImpl, agentMode, agentConfigOptions)
        val taskId = NextEditAgentDelegationTaskId.generate()
        val disposalListener = Disposable { onChatDisposed(taskId) }
        // Claim the anchored region before the task is registered; a task without an anchor has no claim.
        val claim = anchor?.let { regionTracker.claimRegion(taskId, it) }
        val handle = TaskHandle(
            chatSessionId = chatImpl.chatSessionId,
            chat = chatImpl,
            agentId = agentMode.agentModel.id,
            anchor = anchor,
            chatDisposalListener = disposalListener,
            regionClaim = claim,
        )
        if (!registerTask(taskId, handle, anchor)) {
            LOG.info("Rejecting agent delegation: a concurrent delegation task was registered for this region")
            // Cleanup runs in the reverse order of setup, so a rejected task leaves no claim, no
            // config override and no session behind.
            handle.releaseRegionClaim()
            clearAgentConfigOverrides(agentMode.agentModel.id, chatImpl)
            // Remove the session created for the rejected task.
            withContext(Dispatchers.EDT) {
                project.serviceAsync<ChatSessionHost>().removeChatSession(chatImpl)
            }
            return null
        }
        // The task ends with its chat: disposing the chat removes the task.
        if (!Disposer.tryRegister(chatImpl, disposalListener)) {
            removeTask(taskId, handle)
            handle.releaseRegionClaim()
            clearAgentConfigOverrides(handle)
            LOG.warn("Cannot register agent delegation task $taskId: the chat session is already disposed")
            return null
        }
        broadcast(NextEditAgentDelegationTaskEvent.Started(taskId, project.projectId(), handle.chatSessionId, anchor))
        // A synchronous failure finishes the task while it is still Created, so allowCreated must
        // be true here.
        val requestJob = try {
            chatImpl.sendRequest(createUserMessage(chatImpl, getPrivacyConst(prompt)))
        }
        catch (t: Throwable) {
            // Finish the registered task before propagating the failure.
            onRequestFailed(taskId, handle, allowCreated = true, cause = t)
            throw t
        }
        handle.requestJob = requestJob
        // A concurrent stop or chat disposal may already have finished the task.
        if (!handle.state.compareAndSet(TaskState.Created, TaskState.Running)) {
            requestJob.cancel()
            return TaskCreationResult(handle.chatSessionId)
        }
        requestJob.invokeOnCompletion { cause ->
            // A failed request finishes the task; a successful one is settled by the completion watch.
            if (cause != null) cs.launch { onRequestFailed(taskId, task(taskId), allowCreated = false, cause = cause) }
        }
        val completionWatchJob = cs.launch { watchAgentCompletion(taskId, chatImpl) }
        handle.completionWatchJob = completionWatchJob
        // The task may have been finished before the watcher was published.
        if (handle.state.get() !is TaskState.Running) completionWatchJob.cancel()
        return TaskCreationResult(handle.chatSessionId)
    }

    /**
     * Publishes [handle] unless the registry is disposed or an active task already covers [anchor]; the
     * check and the update are decided over one snapshot and applied by compare-and-set.
     */
    private fun registerTask(taskId: NextEditAgentDelegationTaskId, handle: TaskHandle, anchor: NextEditAgentDelegationAnchor?): Boolean {
        val anchorDocument = anchor?.findDocumentOrNull()
        while (true) {
            val snapshot = taskRegistry.get()
            // The overlap check runs again on the same snapshot that is swapped in, so two tasks
            // racing past the first hasActiveTask check cannot both claim overlapping regions.
            if (snapshot.disposed || hasActiveTask(snapshot.tasks.values, anchor, anchorDocument)) return false
            // A lost compare-and-set means another registration or removal happened in between;
            // the loop rereads the snapshot and checks again.
            if (taskRegistry.compareAndSet(snapshot, snapshot.copy(tasks = snapshot.tasks + (taskId to handle)))) return true
        }
    }

    internal fun task(taskId: NextEditAgentDelegationTaskId): TaskHandle? = taskRegistry.get().tasks[taskId]

    /**
     * Removes the handle only when [expected] is still registered (null for unconditional removal).
     * Returns the removed handle, or `null` when nothing matched.
     */
    private fun removeTask(taskId: NextEditAgentDelegationTaskId, expected: TaskHandle? = null): TaskHandle? {
        while (true) {
            val snapshot = taskRegistry.get()
            val registered = snapshot.tasks[taskId] ?: return null
            // Handles are compared by identity; this keeps a cleanup from removing a task that has
            // since been registered under the same id.
            if (expected != null && registered != expected) return null
            if (taskRegistry.compareAndSet(snapshot, snapshot.copy(tasks = snapshot.tasks - taskId))) return registered
        }
    }

    /** Registers [configOptions] as agent config overrides bound to the session of [chat]. */
    private fun registerAgentConfigOverrides(
        chat: ChatSessionImpl,
        agentMode: NewChatMode.Agent,
        configOptions: Map<String, String>,
    ) {
        if (configOptions.isEmpty()) return
        val overrides = project.service<ConfigOptionsDefaultAgentOverride>()
        val applied = overrides.setOptions(agentMode.agentModel.id, chat.uid, configOptions)
        if (!applied) {
            LOG.warn("Cannot configure agent delegation session: ${agentMode.agentModel.id} is not a valid ACP agent ID")
        }
    }

    /** Removes the config overrides registered for the task's chat. */
    private fun clearAgentConfigOverrides(handle: TaskHandle) = clearAgentConfigOverrides(handle.agentId, handle.chat)

    private fun clearAgentConfigOverrides(agentId: String, chat: ChatSessionImpl) {
        project.service<ConfigOptionsDefaultAgentOverride>().clearOptions(agentId, chat.uid)
        // Also drop the session-level selected values recorded for the chat.
        AcpConfigOptionsManager.getInstance(project).clearSessionSelectedValuesOverride(chat.uid)
    }

    /**
     * Suspends until the delegated session completes, is cancelled or reports a failure, and returns
     * the corresponding outcome. Attention broadcasts for [taskId] run only while waiting.
     */
    private suspend fun watchAgentCompletion(
        session: FrontendSession,
        taskId: NextEditAgentDelegationTaskId,
        states: Flow<ChatSessionState>,
        failureLatch: Flow<NextEditAgentDelegationTaskOutcome>,
        failureSeen: AtomicBoolean,
    ): NextEditAgentDelegationTaskOutcome {
        // A session is ready to finish once it is back to Idle and no user input is pending.
        val readyToFinish = combine(states, session.pendingUserInputFlow()) { state, pendingInput ->
            state == ChatSessionState.Idle && !pendingInput
        }
        // first() cancels the merged flows once any source emits, so only the earliest of completion,
        // cancel or failure counts.
        return coroutineScope {
            // Runs as a child of this scope; it is cancelled explicitly below, because coroutineScope
            // would otherwise wait for it and never return.
            val attentionBroadcasts = launch { runAttentionBroadcasts(taskId, session) }
            try {
                // Fold the session's cancellation signal into the outcome race, so that a cancel
                // is not reported as a regular completion.
                merge(
                    flow { emitAgentOutcome(states, readyToFinish, failureSeen, this) },
                    cancelledOutcomes(session.cancellationSignal()),
                    failureLatch,
                ).first()
            }
            finally {
                // Runs on every exit path, including cancellation of the caller, so broadcasts for the
                // task never outlive the wait.
                attentionBroadcasts.cancel()
            }
        }
    }

    /**
     * Waits until the task's session finishes its turn or reports a failure, then finishes the task with
     * that outcome and broadcasts [NextEditAgentDelegationTaskEvent.Finished]. A successful task also drops
     * the empty-body sighting in its implemented region.
     */
    private suspend fun watchAgentCompletion(
        taskId: NextEditAgentDelegationTaskId,
        chat: ChatSessionImpl,
    ) {
        val session = chat.frontendSession ?: return
        val states = session.stateFlow
        val failureSeen = AtomicBoolean(false)
        // Emits once a failure shows up in the session events or state, and latches it in failureSeen.
        val failureLatch = merge(
            session.eventsFlow.filterIsInstance<ChatSessionEvent.Failed>().map { },
            states.filter { it is ChatSessionState.Failed }.map { },
        ).transform<Unit, NextEditAgentDelegationTaskOutcome> {
            failureSeen.set(true)
            emit(NextEditAgentDelegationTaskOutcome.Failed)
        }
        val outcome = watchAgentCompletion(session, taskId, states, failureLatch, failureSeen)
        val task = task(taskId) ?: return
        // Only the caller that actually finishes the task cleans up and broadcasts Finished, so a
        // concurrent stop never causes a second Finished event.
        if (!task.tryFinish(outcome, allowCreated = false)) return
        clearAgentConfigOverrides(task)
        val completedRegion = task.currentRegion(project)
        // Snapshot the implemented document together with the region before releasing the claim.
        val implementedDocument = task.pinnedDocument()
        task.releaseRegionClaim()
        broadcast(NextEditAgentDelegationTaskEvent.Finished(taskId, project.projectId(), outcome, task.chatSessionId, completedRegion))
        if (outcome == NextEditAgentDelegationTaskOutcome.Success && completedRegion != null && implementedDocument != null) {
            dropEmptyBodySighting(implementedDocument, completedRegion)
        }
    }

    /**
     * Drops a pending empty-body sighting of the function implemented inside [region] of [document];
     * failures are only logged.
     */
    private suspend fun dropEmptyBodySighting(document: Document, region: NextEditAgentDelegationAnchor) {
        try {
            val tracker = DelegationEmptyBodyChangeTracker.getInstance(project)
            // End offsets are exclusive, so probe the last offset of the region, but not before its start.
            tracker.dropSightingIfImplementedFunctionAt(document, maxOf(region.endOffset - 1, region.startOffset))
        }
        catch (e: Exception) {
            rethrowControlFlowException(e)
            LOG.warn("Failed to drop the empty-body sighting after a finished agent delegation task", e)
        }
    }

    /** Suspends until [states] leaves [ChatSessionState.Ready], i.e. the agent's turn has started. */
    internal suspend fun awaitAgentStarted(states: Flow<ChatSessionState>) {
        states.first { it !is ChatSessionState.Ready }
    }

    /** Broadcasts a task event whenever the session starts or stops waiting for user input. */
    internal suspend fun broadcastAttentionTransitions(taskId: NextEditAgentDelegationTaskId, session: FrontendSession) {
        // Only changes are broadcast, starting from not requested, so a first false reading sends
        // no event.
        session.pendingUserInputFlow().collect(AttentionTransitionCollector(Ref.BooleanRef(), this, taskId))
    }

    /**
     * Suspends until [readyToFinish] turns `true` and stays so for [IDLE_STABILIZATION_MS]; a `false`
     * reading within that window restarts the wait.
     */
    internal suspend fun awaitStableReadyToFinish(readyToFinish: Flow<Boolean>) {
        while (true) {
            readyToFinish.first { it }
            // A turn only counts as finished after 1,000 ms of uninterrupted readiness; a false
            // reading inside that window, such as a new tool call or pending input, restarts the
            // wait from the next true.
            val perturbed = withTimeoutOrNull(IDLE_STABILIZATION_MS.milliseconds) {
                readyToFinish.first { !it }
            }
            if (perturbed == null) return
        }
    }

    /**
     * The current region of an unfinished task, or null when the task is unknown, finished or has no anchor.
     */
    fun runningTaskAnchor(taskId: NextEditAgentDelegationTaskId): NextEditAgentDelegationAnchor? {
        val task = task(taskId) ?: return null
        return if (task.state.get() is TaskState.Finished) null else task.currentRegion(project)
    }

    /**
     * Stops the delegation task: broadcasts [NextEditAgentDelegationTaskEvent.Finished] with
     * [NextEditAgentDelegationTaskOutcome.Cancelled], cancels the request and asks the chat session to stop
     * generating. Returns false when the task is unknown or already finished.
     */
    suspend fun stopTask(taskId: NextEditAgentDelegationTaskId): Boolean {
        val task = task(taskId) ?: return false
        if (!task.tryFinish(NextEditAgentDelegationTaskOutcome.Cancelled, allowCreated = true)) return false
        clearAgentConfigOverrides(task)
        // Wait for the completion watcher so it cannot report after the stop event.
        task.cancelCompletionWatchAndJoin()
        val region = task.currentRegion(project)
        task.releaseRegionClaim()
        broadcast(NextEditAgentDelegationTaskEvent.Finished(taskId, project.projectId(), NextEditAgentDelegationTaskOutcome.Cancelled, task.chatSessionId, region))
        task.requestJob?.cancel()
        // The chat generation is cancelled after the event is broadcast, so listeners learn of the
        // stop even if cancelling fails.
        cancelChatGeneration(task.chat)
        return true
    }

    override fun dispose() {
        // Only the first call gets the live snapshot; every later call sees disposed and returns,
        // so claims are released and listeners disposed only once.
        val previous = taskRegistry.getAndUpdate { snapshot ->
            if (snapshot.disposed) snapshot else TaskRegistry(disposed = true)
        }
        if (previous.disposed) return
        for (task in previous.tasks.values) {
            task.releaseRegionClaim()
            // Disposing the listener cuts its link to the chat, so onChatDisposed cannot run for
            // this task after the service is gone.
            Disposer.dispose(task.chatDisposalListener)
        }
        Disposer.dispose(regionTracker)
    }

    /** The documents whose regions registered tasks still claim. */
    @VisibleForTesting
    fun pinnedDocuments(): List<Document> = taskRegistry.get().tasks.values.mapNotNull { it.pinnedDocument() }

    @VisibleForTesting
    fun trackedRegions(document: Document): Map<NextEditAgentDelegationTaskId, NextEditAgentDelegationRegion> =
        regionTracker.trackedRegions(document)

    @VisibleForTesting
    fun isTrackingRegions(document: Document): Boolean = regionTracker.isTracking(document)

    /**
     * Finishes the task after its request failed: a cancellation counts as
     * [NextEditAgentDelegationTaskOutcome.Cancelled], anything else as [NextEditAgentDelegationTaskOutcome.Failed].
     */
    internal suspend fun onRequestFailed(
        taskId: NextEditAgentDelegationTaskId,
        handle: TaskHandle?,
        allowCreated: Boolean,
        cause: Throwable,
    ) {
        // A cancelled request counts as Cancelled and is not logged as a failure.
        val outcome = if (cause is CancellationException) {
            NextEditAgentDelegationTaskOutcome.Cancelled
        }
        else {
            LOG.warn("Delegated agent request of task $taskId failed", cause)
            NextEditAgentDelegationTaskOutcome.Failed
        }
        // The handle is null when the task was removed before this ran, for example by chat
        // disposal.
        if (handle == null) return
        if (!handle.tryFinish(outcome, allowCreated)) return
        clearAgentConfigOverrides(handle)
        handle.cancelCompletionWatchAndJoin()
        val region = handle.currentRegion(project)
        handle.releaseRegionClaim()
        broadcast(NextEditAgentDelegationTaskEvent.Finished(taskId, project.projectId(), outcome, handle.chatSessionId, region))
    }

    /** Removes the task of a disposed chat, cancels its work and broadcasts [NextEditAgentDelegationTaskEvent.Removed]. */
    private fun onChatDisposed(taskId: NextEditAgentDelegationTaskId) {
        cs.launch {
            val handle = removeTask(taskId) ?: return@launch
            // The claim is released only by the caller that finishes the task; a task that already
            // finished has released its claim at that point.
            if (handle.tryFinish(NextEditAgentDelegationTaskOutcome.Cancelled, allowCreated = true)) {
                handle.releaseRegionClaim()
            }
            clearAgentConfigOverrides(handle)
            handle.cancelCompletionWatchAndJoin()
            handle.requestJob?.cancel()
            // Removed is broadcast even when Finished has already gone out, since the task is now
            // gone from the registry too.
            broadcast(NextEditAgentDelegationTaskEvent.Removed(taskId, project.projectId()))
        }
    }

    private suspend fun TaskHandle.cancelCompletionWatchAndJoin() {
        val watcher = completionWatchJob ?: return
        watcher.cancel()
        withContext(NonCancellable) {
            watcher.join()
        }
    }

    private suspend fun cancelChatGeneration(chat: ChatSessionImpl) {
        try {
            chat.frontendSession?.cancel()
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            LOG.warn("Failed to cancel the delegated chat generation", e)
        }
    }

    internal fun broadcast(event: NextEditAgentDelegationTaskEvent) {
        NEXT_EDIT_AGENT_DELEGATION_TASK_TOPIC.broadcast(event)
    }

    /**
     * The live state of one delegation task.
     *
     * [chatDisposalListener] removes the task when its chat is disposed; [chat] and [agentId] are kept for
     * the config-override cleanup. [regionClaim] is the task's claim on its edit region in
     * [NextEditAgentDelegationRegionTracker], released once the task finishes.
     */
    internal class TaskHandle(
        val chatSessionId: ChatSessionId,
        val chat: ChatSessionImpl,
        val agentId: String,
        val anchor: NextEditAgentDelegationAnchor?,
        val chatDisposalListener: Disposable,
        regionClaim: NextEditAgentDelegationRegionTracker.RegionClaim?,
    ) {
        val state = AtomicReference<TaskState>(TaskState.Created)
        private val regionClaim = AtomicReference(regionClaim)

        /** The delegated chat request, cancelled when the task is stopped or its chat disposed. */
        @Volatile
        var requestJob: Job? = null

        /** The [watchAgentCompletion] job of the task. */
        @Volatile
        var completionWatchJob: Job? = null

        /** The document of the task's region claim, or null when no claim is held. */
        fun pinnedDocument(): Document? = regionClaim.get()?.document

        /**
         * The task's region as tracked by its claim, or the [anchor] itself when no tracked region is
         * available; null for a task without an anchor.
         */
        fun currentRegion(project: Project): NextEditAgentDelegationAnchor? {
            val start = anchor ?: return null
            // Without a claim, for example after release, the original anchor offsets are returned
            // and not tracked ones.
            val claim = regionClaim.get() ?: return start
            val region = claim.region ?: return start
            return NextEditAgentDelegationAnchor(
                editorId = claim.document.liveEditorId(project, start.editorId),
                startOffset = region.startOffset,
                endOffset = region.endOffset,
            )
        }

        /** Releases the region claim at most once. */
        fun releaseRegionClaim() {
            // getAndSet(null) makes the release happen once, even when several finish paths race.
            regionClaim.getAndSet(null)?.release()
        }

        /** Marks the task finished; true for the finishing caller, false for every other concurrent/duplicate one. */
        fun tryFinish(outcome: NextEditAgentDelegationTaskOutcome, allowCreated: Boolean): Boolean {
            val finished = TaskState.Finished(outcome)
            return state.updateAndGet { current ->
                when (current) {
                    // A created task is only finished by callers that allow it.
                    TaskState.Created -> if (allowCreated) finished else current
                    TaskState.Running -> finished
                    is TaskState.Finished -> current
                }
            } === finished
        }

    }

    data class TaskCreationResult(val chatSessionId: ChatSessionId)

    /** One immutable snapshot of the registry, swapped wholesale by compare-and-set. */
    private data class TaskRegistry(val tasks: Map<NextEditAgentDelegationTaskId, TaskHandle> = emptyMap(), val disposed: Boolean = false)
}

/**
 * Prefers [captured] while it still belongs to an open editor of this document, otherwise falls back
 * to any open editor, and finally to [captured] itself.
 */
private fun Document.liveEditorId(project: Project, captured: EditorId): EditorId {
  // Editors whose id cannot be resolved are dropped, so an empty list means no usable open editor
  // remains.
  val editorIds = EditorFactory.getInstance().getEditors(this, project).mapNotNull { it.editorIdOrNull() }
  // Keeping the captured id when it is still open leaves the chosen editor unchanged; with no open
  // editor the captured id is returned as is.
  return if (captured in editorIds) captured else editorIds.firstOrNull() ?: captured
}

/** Emits whether the agent currently waits for user input, starting with `false`. */
private fun FrontendSession.pendingUserInputFlow(): Flow<Boolean> {
  // The tracker is created once per call, so each collector of the returned flow gets its own
  // tracker state.
  val tracker = AgentBusyStatusTracker()
  return eventsFlow
    .map { tracker.updateEvent(it) == ChatHistoryAgentStatus.ATTENTION_NEEDED }
    .onStart { emit(false) }
    .distinctUntilChanged()
}
