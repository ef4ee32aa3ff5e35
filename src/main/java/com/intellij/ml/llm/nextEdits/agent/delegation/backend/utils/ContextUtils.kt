/*
 * Prepares editor context text by inserting a cursor marker at a clamped offset and by taking a
 * trimmed, length-capped function name from a PSI element.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement

private const val MAX_FUNCTION_HINT_SYMBOLS = 32

const val CURSOR_MARKER = "<|cursor|>"

fun insertCursorMarker(text: String, offset: Int): String {
	// Clamping means an offset of 10 on a 4-char text appends the marker, and an offset of -1
	// prepends it.
	val safeOffset = offset.coerceIn(0, text.length)
	return text.substring(0, safeOffset) + CURSOR_MARKER + text.substring(safeOffset)
}

fun PsiElement.getFunctionNameForHint(): String? {
	val functionName = when (this) {
		is PsiNameIdentifierOwner -> this.nameIdentifier?.text
		is PsiNamedElement -> this.name
		else -> null
	}?.trim()

	// Missing, blank or whitespace-only names give null, because the name has already been
	// trimmed.
	if (functionName.isNullOrEmpty()) {
		return null
	}
	return StringUtil.shortenTextWithEllipsis(functionName, MAX_FUNCTION_HINT_SYMBOLS, 0, true)
}
