// Host stand-in: the next-edit engine's provider extension point, which plug-in descriptors fill.
package com.intellij.ml.llm.nextEdits.backend.provider

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.suggestion.BackendNextEditSuggestion
import com.intellij.ml.llm.nextEdits.backend.provider.triggering.ProviderUsefulnessPredictor
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProviderId
import com.intellij.openapi.extensions.ExtensionPointName

interface BackendNextEditSuggestionProvider {
  val providerId: NextEditProviderId
  val isLlmProvider: Boolean

  suspend fun provideSuggestion(
    request: BackendNextEditRequest,
    reporter: NextEditProviderReporter,
    usefulnessPredictor: ProviderUsefulnessPredictor,
  ): BackendNextEditSuggestion?

  suspend fun supports(request: BackendNextEditRequest): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<BackendNextEditSuggestionProvider> =
      ExtensionPointName("com.intellij.ml.llm.nextEdits.backend.suggestionProvider")
  }
}
