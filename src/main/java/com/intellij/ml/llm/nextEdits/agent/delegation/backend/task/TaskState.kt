/*
 * Models a delegation task's lifecycle as three states, where only Finished carries data, namely
 * the task's outcome.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskOutcome

sealed interface TaskState {
	data object Created : TaskState
	data object Running : TaskState
	data class Finished(val outcome: NextEditAgentDelegationTaskOutcome) : TaskState
}
