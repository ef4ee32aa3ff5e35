package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.core.chat.session.ChatSessionState

/** True when the agent session state is [ChatSessionState.Busy]. */
internal suspend fun isAgentBusy(state: ChatSessionState): Boolean = state == ChatSessionState.Busy
