package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes

import com.intellij.ml.llm.core.clients.toText
import com.intellij.ml.llm.grazie.adapters.PrivacySafeLLMChatBuilder
import com.intellij.ml.llm.grazie.client.GrazieApiClientProvider
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function.FunctionImplementationDelegationProvider
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function.FunctionImplementationDelegationProvider.RecentHistoryAction
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.insertCursorMarker
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore
import com.intellij.psi.util.parents
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport
import com.intellij.util.concurrency.annotations.RequiresReadLock

import kotlin.time.TimeSource

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

internal class DelegateLLMClassifier {
  private val PROMPT_ID = LLMPromptID("ij.next-edit.agent-delegation")

  suspend fun runInference(
    request: BackendNextEditRequest,
    recentHistoryActions: List<RecentHistoryAction>,
    triggerKind: DelegationTriggerKind = DelegationTriggerKind.FUNCTION_EMPTY_BODY,
  ): DelegateClassifierInference {
    val userPrompt = buildUserPrompt(request, recentHistoryActions, triggerKind) ?: return DelegateClassifierInference.NoResult
    // Results are cached by model, system prompt and user prompt, so an identical prompt reuses
    // the earlier inference instead of sending a new request.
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
        val llmChat = PrivacySafeLLMChatBuilder().apply {
          system(getPrivacyConst(systemPrompt))
          user(getPrivacyConst(prompt))
        }.build()
        // A missing client, a null staging response or a null response flow each yield NoResult
        // rather than an error.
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
        responseFlow.toText()
      }
      // Time is measured only around the request and text collection; parsing is excluded.
      val elapsedNow = startTime.elapsedNow()

      val classificationResult = parseClassifierScore(responseText).toClassificationResult()
      DelegateClassifierInference.Completed(
        result = classificationResult,
        promptText = "$systemPrompt\n\n$prompt",
        nesInferenceTime = elapsedNow,
        stagingModel = false,
        serviceTier = null,
      )
    }
  }

  private suspend fun buildUserPrompt(
    request: BackendNextEditRequest,
    recentHistoryActions: List<RecentHistoryAction>,
    triggerKind: DelegationTriggerKind,
  ): String? {
    // Document text and PSI are read under one read action, so the file context and function
    // context come from the same snapshot.
    val promptContext = readAction {
      // Files without a next-edit path produce no prompt, and the whole inference then returns
      // NoResult.
      if (NextEditFilePath.Companion.of(request.psiFile) == null) {
        return@readAction null
      }

      val targetOffset = when (triggerKind) {
        // For an empty body the marker goes just inside the body; when no body start is found, the
        // caret is used instead.
        DelegationTriggerKind.FUNCTION_EMPTY_BODY -> functionBodyStartOffset(request) ?: request.caretOffset
        DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED -> request.caretOffset
      }

      val targetFunction = when (triggerKind) {
        DelegationTriggerKind.FUNCTION_EMPTY_BODY,
        DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED,
          -> targetFunctionContext(request, markerOffset = targetOffset) ?: return@readAction null
      }

      request.editor.document.text.insertCursorMarker(offset = targetOffset) to targetFunction
    } ?: return null

    return renderUserPrompt(
      triggerKind = triggerKind,
      recentHistoryText = FunctionImplementationDelegationProvider.renderRecentHistoryActions(recentHistoryActions),
      fileContext = promptContext.first,
      functionContext = promptContext.second,
    )
  }

  @RequiresReadLock
  private fun targetFunctionContext(request: BackendNextEditRequest, markerOffset: Int): String? {
    val support = SuggestedRefactoringSupport.forLanguage(request.language) ?: return null
    val declaration = targetDeclaration(request, support) ?: return null
    val elementRange = declaration.textRange ?: return null
    // The signature range is merged with the element range, so the extract also covers any part of
    // the signature lying outside the declaration's own text range.
    val unionRange = support.signatureRange(declaration)?.let(elementRange::union) ?: elementRange
    val document = request.editor.document
    // Widens the declaration to whole lines, so the extract starts and ends on line boundaries
    // even when the declaration begins mid-line.
    val lineBasedRange = TextRange(
      document.getLineStartOffset(document.getLineNumber(unionRange.startOffset)),
      document.getLineEndOffset(document.getLineNumber(unionRange.endOffset)),
    )

    val rawText = document.getText(lineBasedRange)
    // The marker offset is turned into an offset inside the extract and clamped, so a marker
    // outside the declaration lands at the start or end of the extract instead of failing.
    val cursorOffsetInExtract = (markerOffset - lineBasedRange.startOffset).coerceIn(0, rawText.length)

    return rawText.insertCursorMarker(cursorOffsetInExtract)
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
    // Skips whitespace after the signature, then steps past one body opener ('{', ':' or '='), so
    // the offset lands just inside the body. Example: for "fun f() {}" the signature ends at 7,
    // the space is skipped to 8, '{' is consumed, giving 9.
    while (offset < declarationEndOffset && text[offset].isWhitespace()) offset++
    if (offset < declarationEndOffset && text[offset] in BODY_OPENERS) offset++
    return offset.coerceAtMost(declarationEndOffset)
  }

  @RequiresReadLock
  private fun targetDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
  ): PsiElement? {
    // Clamped to the document length so a stale caret past the end still resolves to an element.
    val caret = request.caretOffset.coerceIn(0, request.editor.document.textLength)
    val elementAtCaret = PsiUtilCore.getElementAtOffset(request.psiFile, caret)
    // Walks outward from the caret and takes the innermost anchor that contains it and whose
    // signature range differs from its name range, so bare names with no parameter list are not
    // chosen as the target.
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
     * Zero temperature keeps the classifier output as repeatable as the model allows for identical
     * prompts.
     */
    const val CLASSIFIER_TEMPERATURE: Double = 0.0
    const val CLASSIFIER_MAX_RESPONSE_TOKENS: Int = 1024
    const val CLASSIFIER_REASONING_EFFORT: String = "high"

    private const val BODY_OPENERS = "{:="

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
