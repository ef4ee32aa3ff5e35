// Host stand-in: the next-edit engine's syntax check of ranges of a file.
package com.intellij.ml.llm.nextEdits.backend.provider.suggestion.filter.analyzed.syntax

import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile

object CheckSyntaxFileIterationFilter {
  data class SyntaxCheckResult(val isSyntaxCorrect: Boolean)

  /** Correct when no error element of [psiFile] lies in or touches any of [ranges]. */
  suspend fun checkForSyntaxErrors(psiFile: PsiFile, ranges: List<TextRange>): SyntaxCheckResult = readAction {
    fun hasError(element: PsiElement): Boolean {
      val range = element.textRange
      if (ranges.none { range.startOffset <= it.endOffset && it.startOffset <= range.endOffset }) return false
      return element is PsiErrorElement || element.children.any(::hasError)
    }
    SyntaxCheckResult(!hasError(psiFile))
  }
}
