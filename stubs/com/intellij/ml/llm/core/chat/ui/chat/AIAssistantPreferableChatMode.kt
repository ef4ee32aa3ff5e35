// Host stand-in: the assistant's preferred chat mode of a project, a host setting; none by default.
package com.intellij.ml.llm.core.chat.ui.chat

import com.intellij.ml.llm.core.chat.ui.chat.input.chatModeSelector.NewChatMode
import com.intellij.openapi.components.Service

@Service(Service.Level.PROJECT)
class AIAssistantPreferableChatMode {
  @Volatile
  var preferableChatMode: NewChatMode? = null
}
