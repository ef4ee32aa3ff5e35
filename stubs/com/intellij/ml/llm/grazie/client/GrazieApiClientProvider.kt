// Host stand-in: the assistant's LLM client: none until the host's part signs one in; a signed-in
// client answers each chat request with what its responder returns for the chat's messages.
package com.intellij.ml.llm.grazie.client

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import com.intellij.ml.llm.grazie.adapters.LLMChat
import com.intellij.ml.llm.grazie.adapters.LLMChatMessage
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class GrazieApiClient(var responder: (List<LLMChatMessage>) -> String) {
  /** The responder's answer, streamed in chunks as a model streams its reply. */
  suspend fun sendChatRequestPrivacyUnsafe(
    project: Project,
    promptId: LLMPromptID,
    model: LLMProfileID,
    chat: LLMChat,
    attributes: Attributes,
    tools: List<Any>,
    topTierLLMUsed: Boolean,
    selectInterpolation: Boolean,
  ): Flow<String> = responder(chat.messages).chunked(STREAM_CHUNK).asFlow()

  private companion object {
    const val STREAM_CHUNK = 8
  }
}

object GrazieApiClientProvider {
  @Volatile
  private var client: GrazieApiClient? = null

  fun getGrazieClient(): GrazieApiClient? = client

  fun signIn(client: GrazieApiClient) {
    this.client = client
  }

  fun signOut() {
    client = null
  }
}
