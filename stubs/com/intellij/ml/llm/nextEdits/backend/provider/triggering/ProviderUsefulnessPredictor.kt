// Host stand-in: the next-edit engine's guess whether asking a provider is worth its cost.
package com.intellij.ml.llm.nextEdits.backend.provider.triggering

import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest

fun interface ProviderUsefulnessPredictor {
  fun isProviderUseful(request: BackendNextEditRequest): Boolean
}
