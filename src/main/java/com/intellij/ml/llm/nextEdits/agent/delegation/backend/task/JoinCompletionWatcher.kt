package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import kotlinx.coroutines.Job

/**
 * Waits for the completion watcher job to finish.
 */
internal suspend fun joinCompletionWatcher(completionWatcher: Job) {
  // Suspends the caller until the watcher job completes, including by cancellation; it does not
  // rethrow the job's failure.
  completionWatcher.join()
}
