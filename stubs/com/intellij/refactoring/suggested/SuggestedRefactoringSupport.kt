// Host stand-in: the IDE platform's per-language support for suggested refactorings: which PSI
// elements are declarations (anchors), and the ranges of their names and signatures.
package com.intellij.refactoring.suggested

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface SuggestedRefactoringSupport {
  val stateChanges: SuggestedRefactoringStateChanges

  fun isAnchor(psiElement: PsiElement): Boolean

  fun signatureRange(anchor: PsiElement): TextRange?

  fun nameRange(anchor: PsiElement): TextRange?

  companion object {
    val EP: LanguageExtension<SuggestedRefactoringSupport> = LanguageExtension("com.intellij.suggestedRefactoringSupport")

    fun forLanguage(language: Language): SuggestedRefactoringSupport? = EP.forLanguage(language)
  }
}

interface SuggestedRefactoringStateChanges {
  /** The declaration that [anchor] belongs to, or null. */
  fun findDeclaration(anchor: PsiElement): PsiElement?
}
