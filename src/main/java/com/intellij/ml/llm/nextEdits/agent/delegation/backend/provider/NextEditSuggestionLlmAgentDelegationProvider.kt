/*
 * Decides whether a next-edit request should become a suggestion that hands implementing the
 * current function to an LLM agent. provideSuggestion first runs cheap gates (a language trigger,
 * the remote task API, agent-mode availability and usefulness-based context), then collects the
 * target function and recent edit history, reports a diagnostics payload, and, when a classifier
 * is enabled, asks it for a decision after a debounce. A FUNCTION_IMPLEMENTATION_DELEGATION
 * decision is turned into a proposal from the target context captured during that step and passed
 * through the shared suggestion pipeline. The target context is disposable, so ownership passes to
 * the suggestion only when one is returned. If the classifier is off, only diagnostics are
 * reported and no suggestion is produced.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.NextEditLlmAgentUtils
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegateClassifierInference
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegateLLMClassifier
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTrigger
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerKind
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerResult
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.getOrNull
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function.FunctionImplementationDelegationProvider
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.task.NextEditAgentDelegationTaskManager
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskRemoteApi
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditAgentDelegationFunctionImplementation
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditAgentDelegationFunctionImplementationClassifier
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditAgentDelegationHistoryItem
import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.BackendNextEditSuggestionProvider
import com.intellij.ml.llm.nextEdits.backend.provider.agent.NextEditDebounceService
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.NextEditContext
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.collectMinimalContextIfProviderIsUseful
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.suggestion.BackendNextEditSuggestion
import com.intellij.ml.llm.nextEdits.backend.provider.suggestion.BackendNextEditSuggestionPipeline
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.ProviderUsefulnessPredictor
import com.intellij.ml.llm.nextEdits.common.DelegateClassificationResult
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProviderId
import com.intellij.openapi.editor.impl.editorIdOrNull
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.project.projectId
import com.intellij.util.application

class NextEditSuggestionLlmAgentDelegationProvider : BackendNextEditSuggestionProvider {
  override val providerId = NextEditProviderId(LLM_AGENT_DELEGATION_PROVIDER_ID)
  override val isLlmProvider: Boolean = true

  /**
   * Read from the registry on every access and false by default. It gates only the classifier, not
   * the trigger checks or the diagnostics report.
   */
  private val isEnabled: Boolean
    get() = Registry.`is`("llm.nextEdit.agent.delegation.enabled", false)

  override suspend fun provideSuggestion(
    request: BackendNextEditRequest,
    reporter: NextEditProviderReporter,
    usefulnessPredictor: ProviderUsefulnessPredictor,
  ): BackendNextEditSuggestion? {
    // Each early null here means this provider offers nothing for the request. The gates run
    // cheapest-first, before any context collection or model call.
    val triggerCheck = DelegationTrigger.getOrNull(request.language) ?: return null
    val triggerResult = triggerCheck.checkTrigger(request) ?: return null

    val delegationTaskRemoteApi = NextEditAgentDelegationTaskRemoteApi.getInstance() ?: return null
    if (!delegationTaskRemoteApi.canResolveNextEditLlmAgentMode(request.project.projectId())) return null

    // Null when the usefulness predictor judges this provider not useful for the request, which
    // ends the attempt before any target or history work.
    val triggerContext = collectMinimalContextIfProviderIsUseful(request, usefulnessPredictor) ?: return null
    val delegateClassifier = if (isEnabled) DelegateLLMClassifier.getOrNull(request.language) else null
    // Both are written inside checkInference and read later by the proposal lambda in
    // getSuggestion and by the finally block, so they must stay outside the local functions.
    var resolvedTargetContext: DelegationTargetContext? = null
    var recentHistoryActions: List<FunctionImplementationDelegationProvider.RecentHistoryAction> = emptyList()

    // Returns null both when there is nothing to delegate and when no classifier exists. In either
    // case the caller returns no suggestion.
    suspend fun checkInference(): DelegateClassificationResult? {
      val targetContext = FunctionImplementationDelegationProvider.collectTargetContext(request) ?: return null
      // Stored before the active-task check, so the finally block can dispose it even when this
      // function returns early.
      resolvedTargetContext = targetContext

      val anchor = targetContext.toAnchor(request.editor.editorIdOrNull())
      // Skips a second delegation for the same function anchor while a task for it is already
      // running.
      if (NextEditAgentDelegationTaskManager.getInstance(request.project).hasActiveTask(anchor)) {
        return null
      }

      val historyActions = FunctionImplementationDelegationProvider.collectRecentHistoryActions(request)
      recentHistoryActions = historyActions
      // The rendered summary is used only for its length, which goes into the payload as the
      // history size.
      val historySummary = FunctionImplementationDelegationProvider.renderRecentHistoryActions(historyActions)
      val payload = buildTriggerPayload(
        request = request,
        target = targetContext,
        triggerContext = triggerContext,
        recentHistoryActions = historyActions,
        historySummaryLength = historySummary.length,
        triggerKind = triggerResult.kind,
      )
      // Reported before the classifier check, so diagnostics are recorded even when the classifier
      // is disabled.
      reporter.onAgentDelegationFunctionImplementation(payload)
      if (delegateClassifier == null) return null
      return runInference(delegateClassifier, request, historyActions, triggerResult.kind, payload, reporter)
    }

    suspend fun getSuggestion(
      classificationResult: DelegateClassificationResult,
    ): BackendNextEditSuggestion? =
      when (classificationResult) {
        DelegateClassificationResult.FUNCTION_IMPLEMENTATION_DELEGATION ->
          getAgentDelegationSuggestion(
            context = triggerContext,
            request = request,
            reporter = reporter,
            getProposal = { _ ->
              resolvedTargetContext?.let {
                // Reuses the history captured by checkInference so the proposal matches what the
                // classifier saw. If no target context was resolved, the proposal is null and so
                // is the suggestion.
                with(FunctionImplementationDelegationProvider) { it.getProposal(request, recentHistoryActions, triggerResult.kind) }
              }
            }
          )
        DelegateClassificationResult.NO_DELEGATION -> null
      }

    // Declared outside try so the finally block can tell whether the target context was handed to
    // a suggestion.
    var result: BackendNextEditSuggestion? = null
    try {
      val classificationResult = if (delegateClassifier == null) {
        checkInference()
      }
      else {
        // The debounce delay depends on the trigger result and is keyed by the trigger reason.
        // Without a classifier the check runs immediately, since it only reports diagnostics.
        NextEditDebounceService.getInstance().debounceExecution(request.triggerReason, triggerResult.debounceMs()) {
          checkInference()
        }
      }
      if (classificationResult == null) {
        return null
      }
      result = getSuggestion(classificationResult)
      return result
    }
    finally {
      // the target context is kept only when it ends up in a suggestion
      if (result == null) resolvedTargetContext?.let { Disposer.dispose(it) }
    }
  }

  /**
   * Partly-implemented functions take precedence over location. For example, a
   * FUNCTION_PARTLY_IMPLEMENTED trigger in a function body uses the partly-implemented key, not
   * the body key. Any location other than the body falls back to the signature key.
   */
  private fun DelegationTriggerResult.debounceMs(): Long =
    when {
      kind == DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED ->
        Registry.get("llm.nextEdit.agent.delegation.partly.implemented.debounce.ms").asInteger().toLong()
      location == DelegationTriggerLocation.FUNCTION_BODY ->
        Registry.get("llm.nextEdit.agent.delegation.function.body.debounce.ms").asInteger().toLong()
      else ->
        Registry.get("llm.nextEdit.agent.delegation.function.signature.debounce.ms").asInteger().toLong()
    }

  /**
   * Runs the classifier on the same history and trigger kind used for the payload. Detailed
   * classifier diagnostics (prompt, duration, cache hit) are reported only for a Completed
   * inference, but the result is returned for every inference outcome.
   */
  private suspend fun runInference(
    delegateClassifier: DelegateLLMClassifier,
    request: BackendNextEditRequest,
    recentHistoryActions: List<FunctionImplementationDelegationProvider.RecentHistoryAction>,
    kind: DelegationTriggerKind,
    functionImplementation: NextEditAgentDelegationFunctionImplementation,
    reporter: NextEditProviderReporter,
  ): DelegateClassificationResult? {
    val classifierInference = delegateClassifier.runInference(
      request,
      recentHistoryActions,
      kind,
    )

    if (classifierInference is DelegateClassifierInference.Completed) {
      val classifier = NextEditAgentDelegationFunctionImplementationClassifier(
        metadata = functionImplementation,
        predictedDecision = classifierInference.result,
        prompt = classifierInference.fullPrompt,
        inferenceDurationMs = classifierInference.inferenceTime.inWholeMilliseconds,
        fromCache = classifierInference.fromCache
      )
      reporter.onAgentDelegationFunctionImplementationClassifier(classifier)
    }
    return classifierInference.result
  }

  /**
   * Builds the diagnostics record for one trigger. backendHistorySize is the character length of
   * the rendered history summary, not the number of actions, and currentFileSize is the character
   * length of the current file's content.
   */
  private fun buildTriggerPayload(
    request: BackendNextEditRequest,
    target: DelegationTargetContext,
    triggerContext: NextEditContext,
    recentHistoryActions: List<FunctionImplementationDelegationProvider.RecentHistoryAction>,
    historySummaryLength: Int,
    triggerKind: DelegationTriggerKind,
  ): NextEditAgentDelegationFunctionImplementation {
    return NextEditAgentDelegationFunctionImplementation(
      language = request.language,
      triggerReason = request.triggerReason,
      signatureText = target.signatureText,
      selectedLlmAgentId = NextEditLlmAgentUtils.resolveAgentSelection(request.project)?.agentMode?.agentModel?.id,
      currentFileSize = triggerContext.currentFile.content.length,
      backendHistorySize = historySummaryLength,
      currentEditorContent = target.textWithCursor,
      historyActions = recentHistoryActions.map {
        NextEditAgentDelegationHistoryItem(it.filePath, it.unifiedDiff)
      },
      isFunctionPartlyImplemented = (triggerKind == DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED),
    )
  }

  /**
   * Returns null when no proposal can be built. Otherwise the proposal goes through the common
   * pipeline with this provider's id.
   */
  private suspend fun getAgentDelegationSuggestion(
    context: NextEditContext,
    request: BackendNextEditRequest,
    reporter: NextEditProviderReporter,
    getProposal: suspend (BackendNextEditRequest) -> NextEditProposal.AgentDelegation?,
  ): BackendNextEditSuggestion? {
    val agentDelegation = getProposal(request) ?: return null
    return BackendNextEditSuggestionPipeline.getSuggestion(request, context, agentDelegation, providerId, reporter)
  }


  /**
   * Always false in unit-test mode. The when is exhaustive over trigger reasons, so a new reason
   * must be classified here explicitly.
   */
  override suspend fun supports(request: BackendNextEditRequest): Boolean {
    if (application.isUnitTestMode) return false
    return when (request.triggerReason) {
      NextEditTriggerReason.TYPING,
      NextEditTriggerReason.REMOVAL,
      NextEditTriggerReason.DIRECT_CALL,
      NextEditTriggerReason.IDE_ACTION,
      NextEditTriggerReason.LOOKUP_ITEM_SELECTED,
      NextEditTriggerReason.INLINE_COMPLETION_SELECTED,
      NextEditTriggerReason.NEXT_EDIT_SELECTED,
      NextEditTriggerReason.CARET_MOVE,
      NextEditTriggerReason.MOUSE_CLICK,
      -> true
      // Not handled here: restarts after highlighting finishes and unknown trigger reasons.
      NextEditTriggerReason.RESTART_AFTER_HIGHLIGHTING_FINISHED -> false
      NextEditTriggerReason.UNKNOWN -> false
    }
  }

  companion object {
    private const val LLM_AGENT_DELEGATION_PROVIDER_ID = "nes_agent_delegation"
  }
}
