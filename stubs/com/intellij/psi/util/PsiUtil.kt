// Host stand-in: the IDE platform's PSI tree walks.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace

object PsiUtilCore {
  /** The deepest element at [offset], or the file itself when none is. */
  fun getElementAtOffset(file: PsiFile, offset: Int): PsiElement {
    var element: PsiElement = file
    while (true) {
      element = element.children.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset } ?: return element
    }
  }
}

object PsiTreeUtil {
  /** The nearest sibling before [element] that is not whitespace. */
  fun skipWhitespacesBackward(element: PsiElement?): PsiElement? {
    var current = element?.prevSibling
    while (current is PsiWhiteSpace) current = current.prevSibling
    return current
  }
}

fun PsiElement.parents(withSelf: Boolean): Sequence<PsiElement> =
  generateSequence(if (withSelf) this else parent) { if (it is PsiFile) null else it.parent }
