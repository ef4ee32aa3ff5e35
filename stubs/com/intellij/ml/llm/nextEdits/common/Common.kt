// Host stand-in: the next-edit engine's shared types: trigger reasons, the delegation a suggestion
// carries, and the delegate classifier's decision.
package com.intellij.ml.llm.nextEdits.common

import com.intellij.ml.llm.nextEdits.common.provider.ActionHintPresentation
import com.intellij.ml.llm.nextEdits.common.provider.NextEditSuggestionSimilarityId

/** Why the engine asks its providers for a suggestion. */
enum class NextEditTriggerReason {
  TYPING,
  REMOVAL,
  DIRECT_CALL,
  IDE_ACTION,
  LOOKUP_ITEM_SELECTED,
  INLINE_COMPLETION_SELECTED,
  NEXT_EDIT_SELECTED,
  CARET_MOVE,
  MOUSE_CLICK,
  RESTART_AFTER_HIGHLIGHTING_FINISHED,
  UNKNOWN,
}

enum class DelegateClassificationResult {
  FUNCTION_IMPLEMENTATION_DELEGATION,
  NO_DELEGATION,
}

/** A task the user can hand to an agent: its prompt and how the engine shows it. */
interface NextEditAgentDelegation {
  val prompt: String
  val delegationType: String

  fun shortcutHint(): ActionHintPresentation

  fun asDebugString(): String

  fun asSimilarityId(): NextEditSuggestionSimilarityId
}
