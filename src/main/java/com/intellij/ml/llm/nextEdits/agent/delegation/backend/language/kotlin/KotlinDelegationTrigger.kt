package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.kotlin

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationEmptyBodySightings
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTrigger
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerKind
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerLocation
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerMatch
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.DelegationTriggerResult
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier.takeUnlessSignatureHasSyntaxErrors
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import com.intellij.psi.util.parents
import com.intellij.refactoring.suggested.SuggestedRefactoringSupport
import com.intellij.util.concurrency.annotations.RequiresReadLock

/**
 * Delegation trigger of Kotlin files: a function whose body is still empty, or one typed into since it
 * was seen empty, with the caret in its body or on its signature.
 */
class KotlinDelegationTrigger : DelegationTrigger {
  /**
   * Null means no trigger: there is no match at the caret, the signature has syntax errors, or the
   * body has code but no new line since it was last seen empty.
   */
  override suspend fun checkTrigger(request: BackendNextEditRequest): DelegationTriggerResult? {
    val psiFile = request.psiFile
    // Documents are committed first, so PSI offsets agree with the caret offset in the document.
    val (match, filePath) = constrainedReadAction(ReadConstraint.withDocumentsCommitted(request.project)) {
      findTriggerMatch(psiFile, request.caretOffset)?.let { it to NextEditFilePath.of(psiFile)?.value }
    } ?: return null
    // A signature with syntax errors is still being typed, so it gives no trigger.
    val location = match.location.takeUnlessSignatureHasSyntaxErrors(psiFile, match.signatureRange) ?: return null
    if (match.bodyIsEmpty) return DelegationTriggerResult(location, DelegationTriggerKind.FUNCTION_EMPTY_BODY)

    // Code in the body counts only for a function recently seen empty, and only once a new line was
    // added since the last look, so each typed line triggers at most once.
    if (filePath == null) return null
    val sightings = DelegationEmptyBodySightings.getInstance(request.project)
    val lastLineBreaks = sightings.lastObservedLineBreaks(filePath, match.signatureText) ?: return null
    // Example: seen empty with 2 line breaks, a typed line makes 3, which triggers and records 3.
    // A second check at 3 returns null.
    if (match.bodyLineBreakCount <= lastLineBreaks) return null
    // Recording the new count is what keeps the same line from triggering twice.
    sightings.updateSightingLineBreaks(filePath, match.signatureText, match.bodyLineBreakCount)
    return DelegationTriggerResult(location, DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED)
  }

  @RequiresReadLock
  override fun findTriggerMatch(psiFile: PsiFile, offset: Int): DelegationTriggerMatch? {
    // Languages without suggested-refactoring support never trigger.
    val support = SuggestedRefactoringSupport.forLanguage(psiFile.language) ?: return null
    val text = psiFile.viewProvider.contents
    // A caret offset outside the text is clamped to its bounds.
    val caret = offset.coerceIn(0, text.length)
    // A caret at the end of the file or of a line still belongs to the function just before it.
    val function = findFunction(psiFile, caret, support) ?: findFunction(psiFile, caret - 1, support) ?: return null
    val signatureRange = support.signatureRange(function) ?: return null
    // The body is the first child after the signature that starts with a brace. A function without
    // one gives no match.
    val body = function.children.firstOrNull {
      it.textRange.startOffset >= signatureRange.endOffset && it.text.startsWith("{")
    } ?: return null
    val bodyRange = body.textRange

    val location = when {
      // The body counts only strictly inside its braces. The signature's bounds are inclusive, so
      // a caret right at its end still matches.
      caret > bodyRange.startOffset && caret < bodyRange.endOffset -> DelegationTriggerLocation.FUNCTION_BODY
      caret >= signatureRange.startOffset && caret <= signatureRange.endOffset -> DelegationTriggerLocation.FUNCTION_SIGNATURE
      else -> return null
    }
    return DelegationTriggerMatch(
      location = location,
      signatureRange = signatureRange,
      signatureText = text.subSequence(signatureRange.startOffset, signatureRange.endOffset).toString(),
      bodyIsEmpty = body.text.removePrefix("{").removeSuffix("}").isBlank(),
      bodyLineBreakCount = DelegationTriggerMatch.countLineBreaks(text, bodyRange),
    )
  }

  /** The innermost function declaration around [offset]: an anchor with a signature beyond its name. */
  private fun findFunction(psiFile: PsiFile, offset: Int, support: SuggestedRefactoringSupport): PsiElement? {
    // The caret - 1 retry reaches -1 at offset 0, and that gives no function.
    if (offset < 0) return null
    // The walk goes up from the leaf at offset, so the first match is the innermost declaration.
    return PsiUtilCore.getElementAtOffset(psiFile, offset).parents(withSelf = true).firstOrNull { element ->
      support.isAnchor(element) &&
      support.stateChanges.findDeclaration(element).let { it == element || it?.isEquivalentTo(element) == true } &&
      support.signatureRange(element).let { it != null && it != support.nameRange(element) }
    }
  }
}
