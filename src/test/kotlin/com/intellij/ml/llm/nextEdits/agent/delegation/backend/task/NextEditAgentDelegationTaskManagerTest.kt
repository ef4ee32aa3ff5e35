/*
 * Exercises the task manager behind the delegation remote API. Each test delegates a prompt
 * anchored to a range of the editor, and a scripted agent turn reacts to the prompt's text. The
 * events the manager publishes on the project topic go into a channel and are asserted in order.
 * The tests cover a turn that asks for input and succeeds, a task whose region follows edits until
 * it is stopped, and tasks ended by a failing turn, a cancelled session or a removed chat.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.task

import com.intellij.ml.llm.agents.acp.client.settings.AcpConfigOptionsManager
import com.intellij.ml.llm.agents.acp.client.settings.ConfigOptionsDefaultAgentOverride
import com.intellij.ml.llm.chat.session.ChatSessionEvent
import com.intellij.ml.llm.core.chat.session.ChatSessionHost
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.TestHost
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NEXT_EDIT_AGENT_DELEGATION_TASK_TOPIC
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskEvent
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskEvent.AttentionRequested
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskEvent.AttentionResolved
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskEvent.Finished
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskEvent.Started
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskOutcome
import com.intellij.ml.llm.nextEdits.agent.delegation.common.NextEditAgentDelegationTaskRemoteApi
import com.intellij.ml.llm.nextEdits.common.delegation.NextEditAgentDelegationAnchor
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class NextEditAgentDelegationTaskManagerTest {
  private lateinit var project: Project
  private lateinit var editor: Editor
  /**
   * The channel is unlimited, so the topic listener's trySend does not fail for lack of room;
   * events of other projects are filtered out before they arrive.
   */
  private val events = Channel<NextEditAgentDelegationTaskEvent>(Channel.UNLIMITED)
  /**
   * Each agent turn sends its chat here first, so a test can get hold of the session the manager
   * created.
   */
  private val chats = Channel<ChatSessionImpl>(Channel.UNLIMITED)
  /**
   * Fetched each time; the !! fails the test when no implementation is registered.
   */
  private val api get() = NextEditAgentDelegationTaskRemoteApi.getInstance()!!

  @BeforeTest
  fun openProject(): Unit = runBlocking {
    project = TestHost.openProject()
    // Three 15-character functions, each followed by a newline, start at offsets 0, 16 and 32, so
    // the anchors 0 to 15, 16 to 31 and 32 to 47 cover fun a, b and c exactly.
    editor = TestHost.openEditor(project, "src/Tasks.kt", "<caret>fun a(): Int {}\nfun b(): Int {}\nfun c(): Int {}\n")
    NEXT_EDIT_AGENT_DELEGATION_TASK_TOPIC.subscribe(project) { if (it.projectId == project.projectId()) events.trySend(it) }
    // The agent's turn follows its prompt; the first pause lets the task manager start watching.
    project.service<ChatSessionHost>().agentTurn = { chat, message ->
      chats.send(chat)
      when (message.text.value) {
        "ask" -> {
          delay(200)
          chat.emitEvent(ChatSessionEvent.UserInputRequested("Which algorithm?"))
          delay(200)
          chat.emitEvent(ChatSessionEvent.UserInputReceived("The fast one"))
          delay(100)
        }
        "fail" -> error("the agent crashed")
        else -> awaitCancellation()
      }
    }
  }

  @AfterTest
  fun closeProject() = TestHost.close(project)

  private fun anchor(start: Int, end: Int) = NextEditAgentDelegationAnchor(editor.id, start, end)

  private suspend fun delegate(prompt: String, start: Int, end: Int) = api.delegateToAgent(project.projectId(), prompt, anchor(start, end))

  /**
   * Waits at most five seconds for the next event and fails unless it is a T, so events must
   * arrive in exactly the asserted order.
   */
  private suspend inline fun <reified T : NextEditAgentDelegationTaskEvent> next(): T = assertIs<T>(withTimeout(5.seconds) { events.receive() })

  @Test
  fun `a delegated agent works in its own chat, asks for attention, and finishes with its region`(): Unit = runBlocking {
    assertTrue(delegate("ask", 16, 31))
    val started = next<Started>()
    assertEquals(anchor(16, 31), started.anchor)
    val chat = chats.receive()
    assertEquals(started.sessionId, chat.chatSessionId)
    // The agent runs with the chosen options; the user picks one more value in its chat.
    val overrides = project.service<ConfigOptionsDefaultAgentOverride>()
    assertEquals("acceptEdits", overrides.getOptions(TestHost.CLAUDE, chat.uid)?.get("mode"))
    AcpConfigOptionsManager.getInstance(project).setSessionSelectedValue(chat.uid, "effort", "high")

    assertEquals(anchor(16, 31), next<AttentionRequested>().region)
    assertEquals(started.taskId, next<AttentionResolved>().taskId)
    val finished = next<Finished>()
    assertEquals(NextEditAgentDelegationTaskOutcome.Success, finished.outcome)
    assertEquals(anchor(16, 31), finished.region)
    // Once the task finishes, both the per-chat option override and the value picked in the chat
    // are cleared.
    assertNull(overrides.getOptions(TestHost.CLAUDE, chat.uid))
    assertEquals(emptyMap(), AcpConfigOptionsManager.getInstance(project).sessionSelectedValues(chat.uid))
  }

  @Test
  fun `a running task holds its region as it moves, until it is stopped once`(): Unit = runBlocking {
    assertTrue(delegate("wait", 16, 31))
    val taskId = next<Started>().taskId
    // A range of 25 to 40 overlaps the running task's 16 to 31, so it is refused.
    assertFalse(delegate("wait", 25, 40))

    TestHost.type(editor, "// ")
    // Typing three characters at offset 0 shifts the anchor from 16..31 to 19..34.
    assertEquals(anchor(19, 34), api.runningTaskAnchor(project.projectId(), taskId))

    assertTrue(api.stopTask(project.projectId(), taskId))
    val finished = next<Finished>()
    assertEquals(NextEditAgentDelegationTaskOutcome.Cancelled, finished.outcome)
    assertEquals(anchor(19, 34), finished.region)
    // A second stop returns false, and the finished task no longer has an anchor.
    assertFalse(api.stopTask(project.projectId(), taskId))
    assertNull(api.runningTaskAnchor(project.projectId(), taskId))
  }

  @Test
  fun `a chat whose turn fails, is cancelled or is removed ends its task`(): Unit = runBlocking {
    // The failing turn throws, and the manager reports that as a Failed outcome.
    assertTrue(delegate("fail", 0, 15))
    next<Started>()
    chats.receive()
    assertEquals(NextEditAgentDelegationTaskOutcome.Failed, next<Finished>().outcome)

    assertTrue(delegate("wait", 16, 31))
    next<Started>()
    // Cancelling the frontend session of the waiting chat ends its task as Cancelled.
    chats.receive().frontendSession!!.cancel()
    assertEquals(NextEditAgentDelegationTaskOutcome.Cancelled, next<Finished>().outcome)

    assertTrue(delegate("wait", 32, 47))
    val taskId = next<Started>().taskId
    project.service<ChatSessionHost>().removeChatSession(chats.receive())
    // The cancelled turn may finish the task before the removal is told.
    val removed = withTimeout(5.seconds) { events.receiveAsFlow().filterIsInstance<NextEditAgentDelegationTaskEvent.Removed>().first() }
    assertEquals(taskId, removed.taskId)
  }
}
