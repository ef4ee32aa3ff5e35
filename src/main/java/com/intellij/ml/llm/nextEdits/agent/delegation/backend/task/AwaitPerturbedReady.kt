package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Suspends until [readyToFinish] emits false. */
internal suspend fun awaitPerturbedReady(readyToFinish: Flow<Boolean>): Boolean = readyToFinish.first { perturbedReadyValue(it) }
