// Host stand-in: the IDE platform's PSI element types.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val language: Language
  val parent: PsiElement?
  val children: Array<PsiElement>
  /**
   * Derived from children here; the platform's PsiElement leaves firstChild to each
   * implementation, which need not build the children array.
   */
  val firstChild: PsiElement? get() = children.firstOrNull()
  val lastChild: PsiElement? get() = children.lastOrNull()
  val prevSibling: PsiElement?
  val nextSibling: PsiElement?
  val textRange: TextRange
  val text: String
  val textLength: Int get() = textRange.length
  val containingFile: PsiFile

  fun isEquivalentTo(another: PsiElement?): Boolean = this == another
}

interface PsiNamedElement : PsiElement {
  val name: String?
}

interface PsiNameIdentifierOwner : PsiNamedElement {
  val nameIdentifier: PsiElement?
}

interface PsiWhiteSpace : PsiElement

interface PsiComment : PsiElement

interface PsiErrorElement : PsiElement {
  val errorDescription: String
}

interface FileViewProvider {
  val contents: CharSequence
}

interface PsiFile : PsiNamedElement {
  override val name: String
  val virtualFile: VirtualFile?
  val viewProvider: FileViewProvider
}
