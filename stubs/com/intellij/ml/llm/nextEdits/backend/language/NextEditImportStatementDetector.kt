// Host stand-in: the next-edit engine's import detection: a line starting with `import`.
package com.intellij.ml.llm.nextEdits.backend.language

import com.intellij.lang.Language

interface NextEditImportStatementDetector {
  fun isImportStatement(line: String): Boolean

  companion object {
    private val DEFAULT = object : NextEditImportStatementDetector {
      private val importLine = Regex("""^\s*import\b""")

      override fun isImportStatement(line: String): Boolean = importLine.containsMatchIn(line)
    }

    /** No language registers its own detector here, so every language gets the default. */
    fun getOrDefault(language: Language): NextEditImportStatementDetector = DEFAULT
  }
}
