// Host stand-in: the IDE platform's coroutine read actions and its UI dispatcher.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(action)

/** Runs [action] under the read lock once [constraint] holds. */
suspend fun <T> constrainedReadAction(constraint: ReadConstraint, action: () -> T): T =
  ApplicationManager.getApplication().runReadAction {
    // Enforced once, under the lock; the platform retries until the constraint holds.
    constraint.ensure()
    action()
  }

fun interface ReadConstraint {
  fun ensure()

  companion object {
    /** The PSI of every document of [project] matches its text. */
    fun withDocumentsCommitted(project: Project): ReadConstraint =
      ReadConstraint { PsiDocumentManager.getInstance(project).commitAllDocuments() }
  }
}

private val edtDispatcher: CoroutineDispatcher =
  Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

/** The single UI thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher
