// Host stand-in: the assistant's chat session: runs one agent turn per request in its own scope and
// reports its state and events.
package com.intellij.ml.llm.core.chat.session.impl

import com.intellij.ml.llm.chat.session.ChatSessionEvent
import com.intellij.ml.llm.chat.session.FrontendSession
import com.intellij.ml.llm.chat.shared.ChatSessionId
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.ml.llm.core.chat.session.ChatSessionHost
import com.intellij.ml.llm.core.chat.session.ChatSessionState
import com.intellij.ml.llm.core.chat.session.UserMessage
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class ChatSessionImpl internal constructor(
  private val host: ChatSessionHost,
  parentScope: CoroutineScope,
  agentic: Boolean,
) : ChatSession {
  val uid: String = UUID.randomUUID().toString()
  override val chatSessionId: ChatSessionId = ChatSessionId(uid)

  // A failed turn is reported through the session's events and state, not to the scope's parent.
  private val scope = CoroutineScope(SupervisorJob(parentScope.coroutineContext.job) + CoroutineExceptionHandler { _, _ -> })
  private val state = MutableStateFlow<ChatSessionState>(ChatSessionState.Idle)
  private val events = MutableSharedFlow<ChatSessionEvent>(extraBufferCapacity = 64)
  private val cancellations = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  @Volatile
  private var turn: Job? = null

  val frontendSession: FrontendSession? = if (!agentic) null else object : FrontendSession {
    override val stateFlow: StateFlow<ChatSessionState> get() = state
    override val eventsFlow: Flow<ChatSessionEvent> get() = events
    override fun cancellationSignal(): Flow<Unit> = cancellations

    override fun cancel() {
      turn?.cancel()
      cancellations.tryEmit(Unit)
    }
  }

  /** Starts one agent turn on [message]: the session is `Busy` until it ends. */
  fun sendRequest(message: UserMessage): Job {
    state.value = ChatSessionState.Busy
    return scope.launch {
      try {
        host.agentTurn(this@ChatSessionImpl, message)
        state.value = ChatSessionState.Idle
      }
      catch (e: CancellationException) {
        state.value = ChatSessionState.Idle
        throw e
      }
      catch (e: Throwable) {
        events.emit(ChatSessionEvent.Failed(e))
        state.value = ChatSessionState.Failed
        throw e
      }
    }.also { turn = it }
  }

  /** Sends [event] to the session's listeners, as the agent does during its turn. */
  suspend fun emitEvent(event: ChatSessionEvent) {
    events.emit(event)
  }

  override fun dispose() {
    scope.cancel()
  }
}
