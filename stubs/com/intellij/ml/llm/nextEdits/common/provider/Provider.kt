// Host stand-in: the next-edit engine's proposals and their ids, kinds, priorities and hints.
package com.intellij.ml.llm.nextEdits.common.provider

import com.intellij.ml.llm.nextEdits.common.NextEditAgentDelegation
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange
import java.util.UUID

@JvmInline
value class NextEditProviderId(val id: String)

enum class SuggestionKind { AI }

enum class NextEditSuggestionPriority { HIGH }

/** A fresh id on each construction. */
data class SuggestionId(val id: String = UUID.randomUUID().toString())

/** The hint text shown beside a suggestion's shortcut. */
data class ActionHintPresentation(val text: String)

/** Tells whether two suggestions propose the same thing. */
sealed interface NextEditSuggestionSimilarityId {
  data class AgentDelegationSimilarityId(
    val filePath: String,
    val declarationRange: RangeMarker,
    val type: String,
  ) : NextEditSuggestionSimilarityId
}

sealed interface NextEditProposal {
  /** Offers to hand [delegation] over [range] of the file at [filePath] to an agent. */
  data class AgentDelegation(
    val delegation: NextEditAgentDelegation,
    val range: TextRange,
    val kind: SuggestionKind,
    val id: SuggestionId,
    val filePath: String,
    val priority: NextEditSuggestionPriority,
  ) : NextEditProposal
}
