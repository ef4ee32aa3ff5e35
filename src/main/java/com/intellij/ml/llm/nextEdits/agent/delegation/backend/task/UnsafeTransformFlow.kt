/*
 * Each collect wraps the caller's collector in an UnsafeTransformCollector and collects upstream
 * through it.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnsafeTransformFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(UnsafeTransformCollector(collector))
  }
}
