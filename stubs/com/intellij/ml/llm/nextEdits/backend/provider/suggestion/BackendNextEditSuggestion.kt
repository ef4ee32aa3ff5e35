// Host stand-in: the next-edit engine's suggestions and the pipeline that turns a provider's
// proposal into one.
package com.intellij.ml.llm.nextEdits.backend.provider.suggestion

import com.intellij.ml.llm.nextEdits.backend.diagnostics.NextEditProviderReporter
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.NextEditContext
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProposal
import com.intellij.ml.llm.nextEdits.common.provider.NextEditProviderId

data class BackendNextEditSuggestion(val providerId: NextEditProviderId, val proposal: NextEditProposal)

object BackendNextEditSuggestionPipeline {
  /** Wraps [proposal] as the suggestion of [providerId]. */
  suspend fun getSuggestion(
    request: BackendNextEditRequest,
    context: NextEditContext,
    proposal: NextEditProposal,
    providerId: NextEditProviderId,
    reporter: NextEditProviderReporter,
  ): BackendNextEditSuggestion? = BackendNextEditSuggestion(providerId, proposal)
}
