// Host stand-in: the next-edit engine's debounce: waits the given time, then runs the work.
package com.intellij.ml.llm.nextEdits.backend.provider.agent

import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.delay

@Service
class NextEditDebounceService {
  suspend fun <T> debounceExecution(triggerReason: NextEditTriggerReason, delayMs: Long, action: suspend () -> T): T {
    delay(delayMs)
    return action()
  }

  companion object {
    fun getInstance(): NextEditDebounceService = service()
  }
}
