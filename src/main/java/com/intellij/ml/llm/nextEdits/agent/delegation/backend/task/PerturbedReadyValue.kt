package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

/**
 * True when the ready value has dropped to false.
 */
internal suspend fun perturbedReadyValue(readyToFinish: Boolean): Boolean = !readyToFinish
