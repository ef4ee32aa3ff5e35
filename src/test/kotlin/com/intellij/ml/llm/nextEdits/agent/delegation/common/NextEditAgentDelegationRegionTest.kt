/*
 * Checks how single edits map the region 10 to 20, each starting from that same region. An edit
 * before the region shifts both ends, one inside resizes it, one at its end leaves it, and one
 * across a boundary clamps that end to the edit.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.common

import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.editor.event.DocumentEvent
import kotlin.test.Test
import kotlin.test.assertEquals

class NextEditAgentDelegationRegionTest {
  @Test
  fun `an edit shifts the region, resizes it, leaves it, or clamps the boundary it crosses`() {
    val region = NextEditAgentDelegationRegion(10, 20)
    val document = DocumentImpl("x".repeat(30))
    fun edit(offset: Int, removed: Int, inserted: Int) =
      region.applyChange(DocumentEvent(document, offset, "x".repeat(removed), "y".repeat(inserted)))

    assertEquals(NextEditAgentDelegationRegion(13, 23), edit(2, 0, 3))
    assertEquals(NextEditAgentDelegationRegion(8, 18), edit(0, 2, 0))
    assertEquals(NextEditAgentDelegationRegion(10, 25), edit(12, 1, 6))
    assertEquals(region, edit(20, 0, 4))
    // Replacing 5..15 by 2 characters clamps the start to 5 and moves the end by 2 minus 10, to
    // 12.
    assertEquals(NextEditAgentDelegationRegion(5, 12), edit(5, 10, 2))
    assertEquals(NextEditAgentDelegationRegion(10, 16), edit(15, 10, 1))
  }
}
