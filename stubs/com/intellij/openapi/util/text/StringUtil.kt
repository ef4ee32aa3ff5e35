// Host stand-in: the IDE platform's StringUtil, only the shortening the module calls.
package com.intellij.openapi.util.text

object StringUtil {
  /**
   * Cuts [text] to at most [maxLength] characters with an ellipsis, keeping [suffixLength]
   * characters of its end; [useEllipsisSymbol] picks '…' over "...".
   */
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int, useEllipsisSymbol: Boolean): String {
    if (text.length <= maxLength) return text
    val ellipsis = if (useEllipsisSymbol) "…" else "..."
    val prefixLength = maxLength - suffixLength - ellipsis.length
    return text.take(prefixLength) + ellipsis + text.takeLast(suffixLength)
  }
}
