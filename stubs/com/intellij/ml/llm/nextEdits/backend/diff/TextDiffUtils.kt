// Host stand-in: the next-edit engine's text diff, a line diff over java-diff-utils.
package com.intellij.ml.llm.nextEdits.backend.diff

import com.github.difflib.DiffUtils
import com.intellij.ml.llm.nextEdits.common.diff.Change
import com.intellij.ml.llm.nextEdits.common.diff.Hunk
import com.intellij.ml.llm.nextEdits.common.diff.TextDiff

object TextDiffUtils {
  /** One hunk per changed run of lines, lines numbered from 0. */
  fun diff(oldText: String, newText: String): TextDiff {
    val patch = DiffUtils.diff(oldText.split('\n'), newText.split('\n'))
    return TextDiff(patch.deltas.map { delta ->
      Hunk(
        sourceStart = delta.source.position,
        sourceLength = delta.source.size(),
        targetStart = delta.target.position,
        targetLength = delta.target.size(),
        changes = delta.source.lines.map { Change(Change.Type.Deletion, it) } + delta.target.lines.map { Change(Change.Type.Addition, it) },
      )
    })
  }
}
