package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

/** Forwards the ready value unchanged. */
internal suspend fun keepReadyValue(readyToFinish: Boolean): Boolean = readyToFinish
