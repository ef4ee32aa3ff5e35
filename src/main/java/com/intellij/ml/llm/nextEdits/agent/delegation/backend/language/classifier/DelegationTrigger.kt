package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.ml.llm.nextEdits.backend.provider.suggestion.filter.analyzed.syntax.CheckSyntaxFileIterationFilter
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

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
