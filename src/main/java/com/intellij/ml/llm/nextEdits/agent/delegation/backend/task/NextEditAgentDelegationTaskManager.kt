package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.chat.session.FrontendSession
import com.intellij.ml.llm.chat.shared.ChatHistoryAgentStatus
import com.intellij.ml.llm.core.chat.session.ChatSessionState
import com.intellij.ml.llm.core.chat.ui.list.history.AgentBusyStatusTracker
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskOutcome
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.editorIdOrNull
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

internal class NextEditAgentDelegationTaskManager {
  /**
   * Suspends until the delegated session completes, is cancelled or reports a failure, and returns
   * the corresponding outcome. Attention broadcasts for [taskId] run only while waiting.
   */
  private suspend fun watchAgentCompletion(
    session: FrontendSession,
    taskId: String,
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
    val outcome = coroutineScope {
      // Runs as a child of this scope; it is cancelled explicitly below, because coroutineScope
      // would otherwise wait for it and never return.
      val attentionBroadcasts = launch { watchAttentionBroadcasts(taskId, session) }
      try {
        // Fold the session's cancellation signal into the outcome race, so that a cancel
        // is not reported as a regular completion.
        merge(
          flow { emit(watchCompletion(states, readyToFinish, failureSeen)) },
          session.cancellationSignal().map { NextEditAgentDelegationTaskOutcome.Cancelled },
          failureLatch,
        ).first()
      }
      finally {
        // Runs on every exit path, including cancellation of the caller, so broadcasts for the
        // task never outlive the wait.
        attentionBroadcasts.cancel()
      }
    }
    return outcome
  }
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
