package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.DelegationTargetContext
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Provides language-specific context information needed for the function delegation feature.
 */
interface FunctionDelegationContext {

  companion object {
    /**
     * Implementations are registered per language under this extension point name.
     */
    private val EP = LanguageExtension<FunctionDelegationContext>(
      "com.intellij.ml.llm.nextEdits.agent.delegation.backend.function.functionDelegationContext"
    )

    /**
     * @return function contextual information that is required for the function delegation feature.
     */
    @JvmStatic
    fun getOrNull(language: Language): FunctionDelegationContext? {
      // Returns null when no implementation is registered for the language, and callers then skip
      // function delegation.
      return EP.forLanguage(language)
    }
  }

  /**
   * Describes the PSI element the agent will operate on or is anchored to, depending on the supported context.
   *
   * This is the enclosing function/declaration when using function delegation context, or the
   * nearest enclosing anchor (for example, a class) when using anchor delegation context.
   *
   * @param request the backend request that represents the current request that was processed by the next edit engine.
   * @return a [DelegationTargetContext] with the best guess of the function that the user is editing, or `null` if no suitable function could be found.
   */
  @RequiresReadLock
  fun collectDelegationTargetContext(request: BackendNextEditRequest): DelegationTargetContext?
}
