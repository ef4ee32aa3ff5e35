/*
 * Decides whether a function should be delegated by asking an LLM for a 0–3 suitability score and
 * comparing it with AGENT_DELEGATION_SCORE_THRESHOLD. runInference first builds the user prompt
 * under a read action from the caret-marked file text and the enclosing function's lines, which
 * are found through SuggestedRefactoringSupport. It then hands the model, the prompts and a
 * request lambda to DelegateClassifierCache.getOrCompute. A staging token sends the request
 * through DelegateClassifierStagingGateway; otherwise it goes through the Grazie client. The reply
 * passes through parseClassifierScore and toClassificationResult; a missing prompt, client or
 * response yields NoResult, while an unparseable score yields NO_DELEGATION.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.ml.llm.core.clients.toText
import com.intellij.ml.llm.grazie.adapters.PrivacySafeLLMChatBuilder
import com.intellij.ml.llm.grazie.client.GrazieApiClientProvider
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function.FunctionImplementationDelegationProvider
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function.FunctionImplementationDelegationProvider.RecentHistoryAction
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.insertCursorMarker
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.DelegateClassificationResult
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore
import com.intellij.psi.util.parents
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.text.nullize
import kotlin.time.TimeSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

/**
 * Per-language extension point; getOrNull returns the classifier registered for the language, or
 * null when there is none.
 */
private val EP = LanguageExtension<DelegateLLMClassifier>("com.intellij.ml.llm.nextEdits.agent.delegation.backend.delegateClassifier")

internal fun DelegateLLMClassifier.Companion.getOrNull(language: Language): DelegateLLMClassifier? {
  return EP.forLanguage(language)
}

/**
 * Registry key holding the auth token for the staging classifier endpoint.
 */
private const val STAGING_TOKEN_KEY = "llm.nextEdit.agent.delegation.classifier.stagingToken"

/**
 * Passed to the cache and to the Grazie client; the staging gateway ignores the model argument and
 * sends its own profile id.
 */
internal val CLASSIFIER_MODEL = LLMProfileID("vllm-mellum2")

// Minimum classifier score at which a delegation suggestion is produced.
const val AGENT_DELEGATION_SCORE_THRESHOLD = 1.8
/**
 * Bounds used to clamp parsed scores, matching the 0–3 range the prompt asks for.
 */
private const val MIN_SCORE = 0.0
private const val MAX_SCORE = 3.0
private const val SCORE_FIELD = "score"

/**
 * Four %s slots filled in order by renderUserPrompt: rendered history, marked file text, task
 * name, and task description with the function extract. With the requested formula, intent 2.5 and
 * complexity 1.5 give 0.6*2.5 + 0.4*1.5 = 1.5 + 0.6 = 2.1, which is above the 1.8 threshold.
 */
private val USER_PROMPT_TEMPLATE = """
  Recent edit history:

  %s

  Current file state:

  %s

  Estimate how suitable a %s task is for a powerful implementation model. Use only the fields shown above; the target edit is hidden.

  %s

  A strong candidate has both a well-supported intended implementation and enough implementation burden that a low-latency completion model may miss important behavior.

  Estimate two components on a 0-3 scale. Use intermediate values such as 1.5 or 2.5 when the case falls between anchors. Score the two components independently.

  Intent score (0-3): how strongly the provided evidence constrains the target implementation.

  - 0: No reliable target can be inferred, or the evidence is contradictory.
  - 1: A plausible implementation can be inferred, but important behavior is unspecified.
  - 2: The main behavior is supported, with some details still ambiguous.
  - 3: The requirements are explicit and essentially unambiguous.

  Complexity score (0-3): the burden of generating the smallest complete target method body supported by the evidence. Judge the semantics of the likely change, not its line count — short code with nuanced behavior can be complex, and long mechanical code can be simple.

  - 0 — Trivial: no-op or mechanical (whitespace, a rename, or a single obvious token/line).
  - 1 — Simple: a few straightforward local lines or ordinary boilerplate.
  - 2 — Moderate: a self-contained algorithm with some non-trivial logic.
  - 3 — Complex: multi-step logic, nuanced behavior, non-local dependencies, or intricate control flow.

  Combine the components:
  score = 0.6 * intent_score + 0.4 * complexity_score
  Return the score as a continuous value in [0, 3]; do not round it.

  Return only valid JSON: {"reasoning": "...", "score": z}, reasoning field must follow exactly: "intent <x> — <intent reasoning>; complexity <y> — <complexity reasoning>", use <=50 words for each reasoning part.
""".trimIndent()

/**
 * An empty registry value becomes null through nullize, so only a non-empty token switches
 * runInference to the staging gateway.
 */
internal fun getStagingToken(): String? {
  return Registry.stringValue(STAGING_TOKEN_KEY)?.nullize()
}

/**
 * Name of the delegation task substituted into the classifier prompt.
 */
internal fun DelegationTriggerKind.taskName(): String = when (this) {
  DelegationTriggerKind.FUNCTION_EMPTY_BODY -> "function implementation"
  DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED -> "partly implemented function implementation"
}

/**
 * Both variants put the instruction first, followed by a blank line and the marked function
 * extract.
 */
private fun DelegationTriggerKind.taskDescription(targetFunction: String): String {
  val task = when (this) {
    DelegationTriggerKind.FUNCTION_EMPTY_BODY ->
      "The task is to implement the target function. Its current signature and empty body:"
    DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED ->
      "The task is to complete the partly implemented target function, preserving its existing code. " +
      "Its current signature and body:"
  }
  return "$task\n\n$targetFunction"
}

@ApiStatus.Internal
@VisibleForTesting
fun renderUserPrompt(
  triggerKind: DelegationTriggerKind,
  history: String,
  fileContext: String,
  targetFunction: String,
): String {
  // String.format fills the slots positionally, so the argument order must match the slot order in
  // USER_PROMPT_TEMPLATE.
  return USER_PROMPT_TEMPLATE.format(
    history,
    fileContext,
    triggerKind.taskName(),
    triggerKind.taskDescription(targetFunction),
  )
}

@ApiStatus.Internal
@VisibleForTesting
fun parseClassifierScore(rawResponse: String): Double? {
  // Tries a JSON object first and then the whole trimmed text as a bare number; NaN is dropped and
  // every other value is clamped, so a reply of 4.2 becomes 3.0 and -1 becomes 0.0.
  val response = rawResponse.trim()
  return (parseScoreFromJson(response) ?: response.toDoubleOrNull())
    ?.takeUnless(Double::isNaN)
    ?.coerceIn(MIN_SCORE, MAX_SCORE)
}

@ApiStatus.Internal
@VisibleForTesting
fun toClassificationResult(score: Double?): DelegateClassificationResult =
  if (score != null && score >= AGENT_DELEGATION_SCORE_THRESHOLD) {
    DelegateClassificationResult.FUNCTION_IMPLEMENTATION_DELEGATION
  }
  else {
    DelegateClassificationResult.NO_DELEGATION
  }

private fun parseScoreFromJson(response: String): Double? {
  // Takes the span from the first '{' to the last '}', so prose or code fences around the JSON are
  // ignored; with no braces, or a '}' only before the '{', it returns null and the caller tries a
  // bare number.
  val start = response.indexOf('{')
  val end = response.lastIndexOf('}')
  if (start < 0 || end <= start) return null

  return try {
    // doubleOrNull reads the primitive's content, so a quoted numeric score also parses; a missing
    // score key or a non-numeric value gives null, and malformed JSON throws into the catch.
    val element = Json.parseToJsonElement(response.substring(start, end + 1)).jsonObject[SCORE_FIELD]
    element?.jsonPrimitive?.doubleOrNull
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    DelegateLLMClassifier.LOG.debug("Cannot parse agent-delegation classifier verdict", e)
    null
  }
}

internal class DelegateLLMClassifier {
  /**
   * Prompt identifier sent only on the Grazie path.
   */
  private val PROMPT_ID = LLMPromptID("ij.next-edit.agent-delegation")

  suspend fun runInference(
    request: BackendNextEditRequest,
    recentHistoryActions: List<RecentHistoryAction>,
    triggerKind: DelegationTriggerKind = DelegationTriggerKind.FUNCTION_EMPTY_BODY,
  ): DelegateClassifierInference {
    // Returns before the cache is consulted when no prompt can be built.
    val userPrompt = buildUserPrompt(request, recentHistoryActions, triggerKind) ?: return DelegateClassifierInference.NoResult
    return DelegateClassifierCache.getInstance(request.project).getOrCompute(
      model = CLASSIFIER_MODEL,
      systemPrompt = classifierSystemPrompt(triggerKind),
      userPrompt = userPrompt,
    ) { model, systemPrompt, prompt ->
      val startTime = TimeSource.Monotonic.markNow()
      val token = getStagingToken()
      // With a staging token the request goes through the staging gateway instead of the Grazie client
      val responseText = if (token != null) {
        DelegateClassifierStagingGateway.requestChatCompletion(token, systemPrompt, prompt)
        ?: return@getOrCompute DelegateClassifierInference.NoResult
      }
      else {
        // getPrivacyConst wraps each prompt string for PrivacySafeLLMChatBuilder; unwrap then
        // yields the chat object that sendChatRequestPrivacyUnsafe takes.
        val llmChat = PrivacySafeLLMChatBuilder().apply {
          system(getPrivacyConst(systemPrompt))
          user(getPrivacyConst(prompt))
        }.build()
        val grazieClient = GrazieApiClientProvider.getGrazieClient() ?: return@getOrCompute DelegateClassifierInference.NoResult
        val responseFlow = grazieClient.sendChatRequestPrivacyUnsafe(
          project = request.project,
          promptId = PROMPT_ID,
          model = model,
          chat = llmChat.unwrap(),
          attributes = Attributes()
            .put(LLMParameters.temperature, Attributes.Value.Double(CLASSIFIER_TEMPERATURE))
            .put(LLMParameters.length, Attributes.Value.Long(CLASSIFIER_MAX_RESPONSE_TOKENS.toLong()))
            .put(LLMParameters.reasoningEffort, Attributes.Value.Text(CLASSIFIER_REASONING_EFFORT)),
          tools = emptyList(),
          topTierLLMUsed = false,
          selectInterpolation = false,
        ) ?: return@getOrCompute DelegateClassifierInference.NoResult
        // Turns the response flow into one string before the score is parsed.
        responseFlow.toText()
      }
      val elapsedNow = startTime.elapsedNow()

      // fullPrompt joins the system prompt and the user prompt with a blank line.
      DelegateClassifierInference.Completed(
        result = toClassificationResult(parseClassifierScore(responseText)),
        fullPrompt = "$systemPrompt\n\n$prompt",
        inferenceTime = elapsedNow,
        fromCache = false,
      )
    }
  }

  private suspend fun buildUserPrompt(
    request: BackendNextEditRequest,
    recentHistoryActions: List<RecentHistoryAction>,
    triggerKind: DelegationTriggerKind,
  ): String? {
    // Document text and PSI are read inside one read action, so the marker offset and the function
    // extract come from the same document state.
    val promptContext = readAction {
      // A file with no NextEditFilePath yields no prompt.
      if (NextEditFilePath.of(request.psiFile) == null) {
        return@readAction null
      }

      // For an empty body the marker goes just past the body opener, such as after '{', and falls
      // back to the caret when that offset cannot be found; a partly implemented function keeps
      // the caret.
      val targetOffset = when (triggerKind) {
        DelegationTriggerKind.FUNCTION_EMPTY_BODY -> functionBodyStartOffset(request) ?: request.caretOffset
        DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED -> request.caretOffset
      }

      // Both trigger kinds need the function extract; without it the whole read action returns
      // null and runInference gets NoResult.
      val targetFunction = when (triggerKind) {
        DelegationTriggerKind.FUNCTION_EMPTY_BODY,
        DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED,
          -> targetFunctionContext(request, markerOffset = targetOffset) ?: return@readAction null
      }

      // The pair holds the full document text with its marker and the function extract with its
      // own marker.
      insertCursorMarker(request.editor.document.text, offset = targetOffset) to targetFunction
    } ?: return null

    return renderUserPrompt(
      triggerKind = triggerKind,
      history = FunctionImplementationDelegationProvider.renderRecentHistoryActions(recentHistoryActions),
      fileContext = promptContext.first,
      targetFunction = promptContext.second,
    )
  }

  @RequiresReadLock
  private fun targetFunctionContext(request: BackendNextEditRequest, markerOffset: Int): String? {
    val support = SuggestedRefactoringSupport.forLanguage(request.language) ?: return null
    val declaration = targetDeclaration(request, support) ?: return null
    val elementRange = declaration.textRange ?: return null
    val unionRange = support.signatureRange(declaration)?.let(elementRange::union) ?: elementRange
    val document = request.editor.document
    val lineBasedRange = TextRange(
      document.getLineStartOffset(document.getLineNumber(unionRange.startOffset)),
      document.getLineEndOffset(document.getLineNumber(unionRange.endOffset)),
    )

    val rawText = document.getText(lineBasedRange)
    val cursorOffsetInExtract = (markerOffset - lineBasedRange.startOffset).coerceIn(0, rawText.length)

    return insertCursorMarker(rawText, cursorOffsetInExtract)
  }

  @ApiStatus.Internal
  @VisibleForTesting
  @RequiresReadLock
  fun functionBodyStartOffset(request: BackendNextEditRequest): Int? {
    val support = SuggestedRefactoringSupport.forLanguage(request.language) ?: return null
    val declaration = targetDeclaration(request, support) ?: return null
    val declarationEndOffset = declaration.textRange?.endOffset ?: return null
    val signatureEndOffset = support.signatureRange(declaration)?.endOffset ?: return null
    val text = request.editor.document.charsSequence
    var offset = signatureEndOffset
    while (offset < declarationEndOffset && text[offset].isWhitespace()) offset++
    if (offset < declarationEndOffset && text[offset] in BODY_OPENERS) offset++
    return offset.coerceAtMost(declarationEndOffset)
  }

  @RequiresReadLock
  private fun targetDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
  ): PsiElement? {
    val caret = request.caretOffset.coerceIn(0, request.editor.document.textLength)
    val elementAtCaret = PsiUtilCore.getElementAtOffset(request.psiFile, caret)
    return elementAtCaret.parents(withSelf = true).firstOrNull { element ->
      val range = element.textRange
      support.isAnchor(element) &&
      range != null &&
      caret in range.startOffset..range.endOffset &&
      support.signatureRange(element).let { it != null && it != support.nameRange(element) }
    }
  }

  companion object {
    /**
     * Shared with the staging gateway, so both request paths use the same temperature, token limit
     * and reasoning effort.
     */
    const val CLASSIFIER_TEMPERATURE: Double = 0.0
    const val CLASSIFIER_MAX_RESPONSE_TOKENS: Int = 1024
    const val CLASSIFIER_REASONING_EFFORT: String = "high"

    /**
     * Characters that can open a body right after the signature; functionBodyStartOffset consumes
     * at most one of them.
     */
    private const val BODY_OPENERS = "{:="

    /**
     * Public so that the top-level parseScoreFromJson can log through it.
     */
    val LOG = Logger.getInstance(DelegateLLMClassifier::class.java)

    @ApiStatus.Internal
    @VisibleForTesting
    fun classifierSystemPrompt(triggerKind: DelegationTriggerKind): String = buildString {
      append("You are a strict NES routing classifier. ")
      append("Decide whether a ")
      append(triggerKind.taskName())
      append(" task should be handled by low-latency NES completion or delegated to a powerful LLM harness backed by top models. ")
      append("Use only the provided fields and do not assume external repository state.")
    }
  }
}
