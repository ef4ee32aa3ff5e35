// Host stand-in: the assistant's LLM chat builder, which takes only text marked safe to send, and
// the chat it builds.
package com.intellij.ml.llm.grazie.adapters

import com.intellij.ml.llm.privacy.trustedStringBuilders.PrivacyConstString

enum class LLMChatRole { SYSTEM, USER }

data class LLMChatMessage(val role: LLMChatRole, val text: String)

/** The messages of one chat request, oldest first. */
data class LLMChat(val messages: List<LLMChatMessage>)

/** A chat built from text marked safe to send; [unwrap] gives the plain chat. */
class PrivacySafeLLMChat(private val chat: LLMChat) {
  fun unwrap(): LLMChat = chat
}

class PrivacySafeLLMChatBuilder {
  private val messages = mutableListOf<LLMChatMessage>()

  fun system(text: PrivacyConstString) {
    messages += LLMChatMessage(LLMChatRole.SYSTEM, text.value)
  }

  fun user(text: PrivacyConstString) {
    messages += LLMChatMessage(LLMChatRole.USER, text.value)
  }

  fun build(): PrivacySafeLLMChat = PrivacySafeLLMChat(LLMChat(messages.toList()))
}
