package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.ml.llm.nextEdits.backend.provider.suggestion.filter.analyzed.syntax.CheckSyntaxFileIterationFilter
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Decides, per language, whether the function at the caret is a delegation trigger.
 */
interface DelegationTrigger {

  companion object {
    /**
     * Implementations are registered per language under this extension point name.
     */
    private val EP = LanguageExtension<DelegationTrigger>(
      "com.intellij.ml.llm.nextEdits.agent.delegation.backend.delegationTrigger"
    )

    /**
     * Returns null when no trigger is registered for the language.
     */
    @JvmStatic
    fun getOrNull(language: Language): DelegationTrigger? = EP.forLanguage(language)
  }

  /**
   * @return the location and kind of the trigger at the request's caret, or `null` when the caret
   * is not on a function that should be offered for delegation.
   */
  suspend fun checkTrigger(request: BackendNextEditRequest): DelegationTriggerResult?

  /**
   * @return the function whose signature or body holds [offset], with its body's state, or `null`.
   */
  @RequiresReadLock
  fun findTriggerMatch(psiFile: PsiFile, offset: Int): DelegationTriggerMatch?
}

/**
 * Returns the original location, or `null` if it is the function signature and the signature
 * has syntax errors.
 */
suspend fun DelegationTriggerLocation.takeUnlessSignatureHasSyntaxErrors(psiFile: PsiFile,
                                                                         signatureRange: TextRange): DelegationTriggerLocation? {
  // Errors are checked only in the function signature.
  if (this != DelegationTriggerLocation.FUNCTION_SIGNATURE) {
    // Body locations are returned unchanged without any syntax check.
    return this
  }

  // Only the signature range is checked, so errors elsewhere in the file do not discard the
  // location.
  val checkResult = CheckSyntaxFileIterationFilter.checkForSyntaxErrors(psiFile, listOf(signatureRange))

  return takeIf { checkResult.isSyntaxCorrect }
}
