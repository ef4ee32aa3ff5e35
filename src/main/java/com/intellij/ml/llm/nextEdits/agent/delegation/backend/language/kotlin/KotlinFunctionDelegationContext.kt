package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.kotlin

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function.FunctionDelegationContextBase
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.psi.PsiElement
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport

/**
 * Function delegation context of Kotlin files: the target is the nearest anchor declaration around
 * the caret.
 */
class KotlinFunctionDelegationContext : FunctionDelegationContextBase() {
  /**
   * The target is whatever findEnclosingAnchorDeclaration finds around caretOffset, or null when
   * there is no anchor declaration there.
   */
  override fun findEnclosingDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement? = findEnclosingAnchorDeclaration(request, support, caretOffset)
}
