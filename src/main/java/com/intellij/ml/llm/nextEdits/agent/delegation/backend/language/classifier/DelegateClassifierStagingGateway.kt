/*
 * Sends one classifier chat-completion request over plain HTTP and returns the text of the first
 * choice's message, or null on any failure. requestChatCompletion builds a non-streaming JSON body
 * with a system message and a user message, using the sampling settings from
 * DelegateLLMClassifier's companion. It posts the body with the token in a JWT header, awaits the
 * async response and passes a 2xx body to parseContent. Transport errors, non-2xx statuses and
 * unreadable bodies are logged as warnings and become null, while coroutine control-flow
 * exceptions are rethrown.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.jetbrains.annotations.ApiStatus
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

@ApiStatus.Internal
internal object DelegateClassifierStagingGateway {
  private val LOG = logger<DelegateClassifierStagingGateway>()
  private val REQUEST_TIMEOUT = 30.seconds
  private val CLASSIFIER_MODEL = LLMProfileID("JetBrains/Mellum2-12B-A2.5B-Instruct")
  private const val STAGING_CHAT_COMPLETIONS_URL = "https://llm-gateway.example/user/v5/llm/vllm/v1/chat/completions"

  /**
   * Built on first use and then shared by every request; this 10-second connect timeout is
   * separate from the 30-second per-request timeout set on each HttpRequest.
   */
  private val client: HttpClient by lazy {
    HttpClient.newBuilder()
      .connectTimeout(10.seconds.toJavaDuration())
      .build()
  }

  /**
   * The model is fixed by CLASSIFIER_MODEL here, so callers choose only the token, the two prompts
   * and optionally the endpoint.
   */
  suspend fun requestChatCompletion(
    token: String,
    systemPrompt: String,
    userPrompt: String,
    url: String = STAGING_CHAT_COMPLETIONS_URL,
  ): String? {
    val body = buildJsonObject {
      put("model", CLASSIFIER_MODEL.id)
      putJsonArray("messages") {
        addJsonObject {
          put("role", "system")
          put("content", systemPrompt)
        }
        addJsonObject {
          put("role", "user")
          put("content", userPrompt)
        }
      }
      // Non-streaming, so the whole completion arrives as one JSON body that parseContent can read
      // at once.
      put("stream", false)
      // These are the same companion constants the Grazie path uses, so both request routes send
      // identical temperature, token limit and reasoning effort.
      put("temperature", DelegateLLMClassifier.CLASSIFIER_TEMPERATURE)
      put("max_tokens", DelegateLLMClassifier.CLASSIFIER_MAX_RESPONSE_TOKENS)
      put("reasoning_effort", DelegateLLMClassifier.CLASSIFIER_REASONING_EFFORT)
    }.toString()

    val httpRequest = HttpRequest.newBuilder()
      .uri(URI.create(url))
      .header("Content-Type", "application/json")
      .header("Grazie-Authenticate-JWT", token)
      .timeout(REQUEST_TIMEOUT.toJavaDuration())
      .POST(HttpRequest.BodyPublishers.ofString(body))
      .build()

    val response = try {
      client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString()).await()
    }
    catch (e: Exception) {
      // Lets cancellation propagate instead of being logged and turned into null.
      rethrowControlFlowException(e)
      LOG.warn("Agent-delegation classifier staging request failed", e)
      return null
    }

    return try {
      // Any status outside 200..299, for example 401 or 500, yields null without the body being
      // parsed.
      if (response.statusCode() !in 200..299) {
        LOG.warn("Agent-delegation classifier staging request failed: status=${response.statusCode()}")
        return null
      }
      parseContent(response.body())
    }
    catch (e: Exception) {
      rethrowControlFlowException(e)
      LOG.warn("Agent-delegation classifier staging request failed", e)
      null
    }
  }

  /**
   * Follows choices[0].message.content; a missing key, an empty choices array or JSON null content
   * gives null, and malformed JSON or an element of the wrong type throws and is caught below.
   */
  private fun parseContent(body: String): String? {
    return try {
      Json.parseToJsonElement(body).jsonObject["choices"]?.jsonArray?.firstOrNull()?.jsonObject
        ?.get("message")?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull
    }
    catch (e: Exception) {
      LOG.warn("Cannot parse agent-delegation classifier staging response", e)
      null
    }
  }
}
