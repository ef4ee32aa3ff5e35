package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.DelegationTargetContext
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.getFunctionNameForHint
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.insertCursorMarker
import com.intellij.ml.llm.nextEdits.backend.diagnostics.BackendNextEditDiagnosticsLogger
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parents
import com.intellij.psi.util.PsiUtilCore
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock

abstract class FunctionDelegationContextBase : FunctionDelegationContext {
  companion object {
    private val LOG = BackendNextEditDiagnosticsLogger(Logger.getInstance(FunctionDelegationContextBase.Companion::class.java))
  }

  @RequiresReadLock
  final override fun collectDelegationTargetContext(request: BackendNextEditRequest): DelegationTargetContext? {
    // Enforces the read lock at runtime as well, because PSI and document access below need it.
    ThreadingAssertions.assertReadAccess()
    // Without suggested-refactoring support for the language there is no way to find anchors or
    // signature ranges, so no context is built.
    val refactoringSupport = SuggestedRefactoringSupport.forLanguage(request.language)
                             ?: return null
    val document = request.editor.document
    // The caret is clamped to the document bounds; later offset math assumes a value in
    // 0..textLength.
    val caretOffset = request.caretOffset.coerceIn(0, document.textLength)
    val declaration = findEnclosingDeclaration(request, refactoringSupport, caretOffset) ?: run {
      LOG.debug("No enclosing declaration found: language=${request.language}, caretOffset=$caretOffset, file=${request.psiFile.name}")
      return null
    }
    val declarationRange = declaration.textRange ?: return null
    val signatureRange = refactoringSupport.signatureRange(declaration) ?: return null
    // The signature range may lie partly outside the declaration's text range, so the union covers
    // both.
    val fullRange = declarationRange.union(signatureRange)
    val startLine = document.getLineNumber(fullRange.startOffset)
    // A caret past an unfinished declaration (only blanks between them) extends the lines to the
    // caret's line, so the cursor marker lands where the caret is.
    val endLine = document.getLineNumber(maxOf(fullRange.endOffset, caretOffset))
    // Widens the range to whole lines, e.g. a declaration spanning offsets 12..40 on lines 1..3
    // yields text from the start of line 1 to the end of line 3.
    val linesRange = TextRange(document.getLineStartOffset(startLine), document.getLineEndOffset(endLine))
    val text = document.getText(linesRange)
    val rangeMarker = document.createRangeMarker(fullRange)
    return DelegationTargetContext(
      range = rangeMarker,
      textWithCursor = insertCursorMarker(text, caretOffset - linesRange.startOffset),
      signatureText = document.getText(signatureRange),
      functionName = declaration.getFunctionNameForHint(),
      lines = startLine + 1..endLine + 1,
    )
  }

  /**
   * Resolves the PSI declaration whose function contract should be edited for [request].
   *
   * Implementations define the language-specific strategy for locating the declaration that the
   * agent delegation action targets.
   *
   * @param request backend request carrying the current PSI file, editor context, and caret position.
   * @param support PSI refactoring support used to resolve stable declaration anchors and signature ranges.
   * @param caretOffset caret offset in [request.psiFile] used as the primary lookup location.
   * @return function/method/constructor declaration containing or associated with [caretOffset],
   * or `null` when no suitable declaration can be resolved.
   * The returned element must expose [PsiElement.getTextRange].
   */
  protected abstract fun findEnclosingDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement?

  /**
   * Finds the nearest enclosing PSI element that is a suggested-refactoring-anchor supported
   * declaration.
   *
   * Searches [request.psiFile] starting from the caret and walks outward through parent PSI
   * elements until it finds an anchor that:
   *  - satisfies [SuggestedRefactoringSupport.isAnchor],
   *  - maps to a declaration via [SuggestedRefactoringSupport.stateChanges] `findDeclaration`,
   *  - is that declaration itself (or an equivalent element), and
   *  - contains the caret, or is followed by only blank text up to the caret when it ends with an error element.
   *
   * If nothing is found from the caret, the lookup is retried from the element just before the caret
   * and then from the nearest non-whitespace element before it.
   *
   * @param request backend request carrying the current PSI file, editor context, and caret position.
   * @param support PSI refactoring support used to identify anchors and stable declarations.
   * @param caretOffset caret offset in [request.psiFile] to use as the lookup location.
   * @return nearest enclosing anchor declaration (e.g. a class or method PSI element),
   * or `null` when no suitable declaration is found.
   * The returned element exposes [PsiElement.getTextRange].
   */
  protected fun findEnclosingAnchorDeclaration(
    request: BackendNextEditRequest,
    support: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement? {
    val file = request.psiFile
    val elementAtCaret = file.elementAtOffset(caretOffset)
    // The first attempt starts from the element under the caret itself.
    val elementFromCaret = elementAtCaret?.let { findAnchorAmongParents(it, file, support, caretOffset) }
    if (elementFromCaret != null) {
      return elementFromCaret
    }

    // Special case: The caret is right next to the declaration that it should affect.
    // For example:
    //
    // enum MyEnum {
    //   A, B,
    // }
    //
    // Put your cursor at the comma after B.
    val elementAtOffsetBefore = file.elementAtOffset(offset = caretOffset - 1)
    // The caret offset stays unchanged for the containment check; only the starting element moves
    // one character back.
    val elementFromOffsetBefore = elementAtOffsetBefore?.let { findAnchorAmongParents(it, file, support, caretOffset) }
    if (elementFromOffsetBefore != null) {
      return elementFromOffsetBefore
    }

    if (elementAtOffsetBefore != null) {
      // Falls back to the nearest preceding non-whitespace element for a caret placed after
      // trailing blanks.
      val lastNonWhitespace = PsiTreeUtil.skipWhitespacesBackward(elementAtOffsetBefore)
      if (lastNonWhitespace != null) {
        return findAnchorAmongParents(lastNonWhitespace, file, support, caretOffset)
      }
    }

    return null
  }

  /**
   * Walks [element] and its parents (up to and including [file]) looking for the first PSI
   * element that is an anchor element supported by [refactoringSupport]. For the anchor it asks
   * [SuggestedRefactoringSupport.stateChanges] to find the declaration it belongs to, requires
   * that this declaration is the anchor itself (or an equivalent element) and that the caret
   * belongs to it, and returns that anchor.
   *
   * Returns `null` when no such anchor is found in the hierarchy.
   */
  private fun findAnchorAmongParents(
    element: PsiElement,
    file: PsiFile,
    refactoringSupport: SuggestedRefactoringSupport,
    caretOffset: Int,
  ): PsiElement? {
    return element.parents(withSelf = true).firstOrNull { elementOrParent ->
      val isAnchor = refactoringSupport.isAnchor(elementOrParent)
      // Only anchors are considered; other elements are skipped, and the walk continues to their
      // parents.
      if (!isAnchor) return@firstOrNull false

      val declaration = refactoringSupport.stateChanges.findDeclaration(elementOrParent)
                        ?: return@firstOrNull false
      val declarationRange = declaration.textRange ?: return@firstOrNull false
      // Requires the anchor to be the declaration itself, so a parameter or body element that maps
      // to an outer declaration is not returned in its place.
      val belongsToDeclaration = declaration == elementOrParent || declaration.isEquivalentTo(elementOrParent)
      belongsToDeclaration &&
      caretBelongsToDeclaration(
        file = file,
        declaration = declaration,
        declarationRange = declarationRange,
        caretOffset = caretOffset,
      )
    }
  }

  private fun caretBelongsToDeclaration(
    file: PsiFile,
    declaration: PsiElement,
    declarationRange: TextRange,
    caretOffset: Int,
  ): Boolean {
    if (caretOffset < declarationRange.startOffset) return false
    // The end offset counts as inside, so a caret placed just after the last character still
    // belongs to the declaration.
    if (caretOffset <= declarationRange.endOffset) return true
    // A caret beyond the end is accepted only for a declaration left unfinished by a parse error.
    if (!declaration.endsWithErrorElement()) return false

    val text = file.viewProvider.contents
    // Guards the subSequence below against a caret past the end of the file contents.
    if (caretOffset > text.length) return false
    // Only whitespace may lie between the declaration end and the caret, e.g. an unfinished
    // declaration ending at 50 with a caret at 53 after three spaces is accepted.
    return text.subSequence(declarationRange.endOffset, caretOffset).isBlank()
  }

  private fun PsiElement.endsWithErrorElement(): Boolean {
    var element = lastChild
    // Trailing whitespace and comments are skipped, so an error element followed by them still
    // counts as the last child.
    while (element is PsiWhiteSpace || element is PsiComment) {
      element = element.prevSibling
    }
    return element is PsiErrorElement
  }

  /**
   * Returns the PSI element at [offset] in this file, or `null` if [offset] is outside of the
   * file's text range.
   */
  private fun PsiFile.elementAtOffset(offset: Int): PsiElement? =
    if (offset !in 0..<textLength) null else PsiUtilCore.getElementAtOffset(this, offset)
}
