package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

/** Forwards the ready value unchanged. */
internal suspend fun keepReadyValue(agentBusy: Boolean): Boolean = agentBusy
