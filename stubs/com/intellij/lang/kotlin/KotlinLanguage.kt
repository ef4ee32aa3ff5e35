// Host stand-in: the Kotlin language of the IDE: its language, its parser definition for `*.kt`
// files, and its support for suggested refactorings, registered when the application starts.
package com.intellij.lang.kotlin

import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.suggested.SuggestedRefactoringStateChanges
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport

object KotlinLanguage : Language("kotlin", "Kotlin") {
  /** Registers the parser definition and the suggested-refactoring support (called once at application start). */
  fun register() {
    ParserDefinition.register(KotlinParserDefinition)
    SuggestedRefactoringSupport.EP.addExplicitExtension(KotlinLanguage, KotlinSuggestedRefactoringSupport)
  }
}

object KotlinParserDefinition : ParserDefinition {
  override val fileExtension: String = "kt"

  override fun createFile(project: Project, file: VirtualFile, document: Document): PsiFile = KtFile(project, file, document)
}

/** Functions and classes are anchors and their own declarations. */
object KotlinSuggestedRefactoringSupport : SuggestedRefactoringSupport {
  override val stateChanges: SuggestedRefactoringStateChanges = object : SuggestedRefactoringStateChanges {
    override fun findDeclaration(anchor: PsiElement): PsiElement? = anchor.takeIf(::isAnchor)
  }

  /**
   * Only functions and classes are anchors in this stub; the Kotlin plug-in also takes properties
   * and other declarations.
   */
  override fun isAnchor(psiElement: PsiElement): Boolean = psiElement is KtFunction || psiElement is KtClass

  override fun nameRange(anchor: PsiElement): TextRange? = (anchor as? KtDeclaration)?.nameIdentifier?.textRange

  /** A function's from `fun` to the end of its return type, parameter list or name; a class's its name. */
  override fun signatureRange(anchor: PsiElement): TextRange? = when (anchor) {
    is KtFunction -> {
      val end = anchor.returnType ?: anchor.parameterList ?: anchor.nameIdentifier
      end?.let { TextRange(anchor.keyword.textRange.startOffset, it.textRange.endOffset) }
    }
    is KtClass -> nameRange(anchor)
    else -> null
  }
}
