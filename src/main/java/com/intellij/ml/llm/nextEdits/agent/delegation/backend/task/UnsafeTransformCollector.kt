package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each value downstream through [keepReadyValue], which leaves it unchanged.
 */
internal class UnsafeTransformCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
  /**
   * Each value goes through keepReadyValue, and emit suspends until downstream has taken it.
   */
  override suspend fun emit(value: Boolean) {
    downstream.emit(keepReadyValue(value))
  }
}
