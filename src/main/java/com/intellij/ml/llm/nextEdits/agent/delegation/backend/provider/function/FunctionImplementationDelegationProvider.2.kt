package com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.function

import com.intellij.ml.llm.nextEdits.agent.delegation.backend.provider.DelegationTargetContext
import com.intellij.openapi.util.TextRange

/**
 * Returns null once the tracked range is no longer valid, so callers never receive offsets from a
 * stale range.
 */
internal fun DelegationTargetContext.declarationRange(): TextRange? {
    if (!range.isValid) return null
    return range.textRange
}
