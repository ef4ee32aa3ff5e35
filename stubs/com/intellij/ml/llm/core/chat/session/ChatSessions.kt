// Host stand-in: the assistant's chat session host: creates and removes chat sessions, and runs the
// agent's turns through a turn that the host's part (a test, the example) sets.
package com.intellij.ml.llm.core.chat.session

import com.intellij.ml.llm.chat.shared.ChatSessionId
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.ml.llm.core.chat.ui.chat.input.chatModeSelector.NewChatMode
import com.intellij.ml.llm.privacy.trustedStringBuilders.PrivacyConstString
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope

enum class ChatOrigin { AIAssistantTool }

enum class ChatSourceAction { NEW_CHAT }

data class ChatCreationContext(
  val origin: ChatOrigin,
  val activationSource: ChatSourceAction,
  val promptData: Any?,
  val newChatMode: NewChatMode?,
  val initialCommand: String?,
  val initialCodeSelection: Any?,
  val canOpenEditor: Boolean,
  val isAgentDelegation: Boolean,
  val canPinTab: Boolean,
)

interface ChatSession : Disposable {
  val chatSessionId: ChatSessionId
}

sealed interface ChatSessionState {
  /** No turn runs: the session takes a request. */
  sealed interface Ready : ChatSessionState

  data object Idle : Ready
  data object Busy : ChatSessionState
  data object Failed : ChatSessionState
}

data class UserMessage(val chatSessionId: ChatSessionId, val text: PrivacyConstString)

fun createUserMessage(chat: ChatSession, text: PrivacyConstString): UserMessage = UserMessage(chat.chatSessionId, text)

@Service(Service.Level.PROJECT)
class ChatSessionHost(private val cs: CoroutineScope) : Disposable {
  /** What the agent does in one turn; by default the turn ends at once. */
  @Volatile
  var agentTurn: suspend (ChatSessionImpl, UserMessage) -> Unit = { _, _ -> }

  /** A new session, agentic (with a frontend session) when the context's chat mode is an agent mode. */
  fun createChatSession(context: ChatCreationContext): ChatSession =
    ChatSessionImpl(this, cs, context.newChatMode is NewChatMode.Agent).also { Disposer.register(this, it) }

  /** Disposes [chat], and with it what was registered on it. */
  fun removeChatSession(chat: ChatSession) {
    Disposer.dispose(chat)
  }

  override fun dispose() {}
}
