package com.intellij.ml.llm.nextEdits.agent.delegation.common

import com.intellij.platform.rpc.topics.ApplicationRemoteTopic

/**
 * The topic the task manager broadcasts every [NextEditAgentDelegationTaskEvent] on.
 */
val NEXT_EDIT_AGENT_DELEGATION_TASK_TOPIC: ApplicationRemoteTopic<NextEditAgentDelegationTaskEvent> =
  ApplicationRemoteTopic("nextEdit.agentDelegation.task")
