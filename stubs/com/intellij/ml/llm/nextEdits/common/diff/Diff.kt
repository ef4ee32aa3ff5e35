// Host stand-in: the next-edit engine's line diffs: hunks of deleted and added lines, their shift to
// file line numbers, and their text in git's unified diff form.
package com.intellij.ml.llm.nextEdits.common.diff

data class Change(val type: Type, val content: String) {
  enum class Type { Deletion, Addition }
}

/** [sourceLength] lines at 0-based line [sourceStart] became [targetLength] lines at [targetStart]. */
data class Hunk(
  val sourceStart: Int,
  val sourceLength: Int,
  val targetStart: Int,
  val targetLength: Int,
  val changes: List<Change>,
)

data class TextDiff(val hunks: List<Hunk>)

/** The same diff with every hunk moved down by [lines]. */
fun TextDiff.shiftLines(lines: Int): TextDiff =
  TextDiff(hunks.map { it.copy(sourceStart = it.sourceStart + lines, targetStart = it.targetStart + lines) })

/** `@@ -a,b +c,d @@` and the hunk's lines, each ending with a line break. */
fun Hunk.toGitDiffString(): String = buildString {
  // git numbers lines from 1; an empty side names the line before it.
  fun start(line: Int, length: Int) = if (length == 0) line else line + 1
  append("@@ -${start(sourceStart, sourceLength)},$sourceLength +${start(targetStart, targetLength)},$targetLength @@\n")
  for (change in changes) {
    append(if (change.type == Change.Type.Deletion) '-' else '+').append(change.content).append('\n')
  }
}
