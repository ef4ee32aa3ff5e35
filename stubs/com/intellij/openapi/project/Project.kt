// Host stand-in: the IDE platform's project and the manager that opens and closes projects,
// running the registered startup activities when one opens.
package com.intellij.openapi.project

import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentFileChangesProvider
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class Project internal constructor(val name: String) :
  ComponentManager(CoroutineScope(SupervisorJob() + Dispatchers.Default)) {
  override fun toString(): String = "Project($name)"
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: List<Project> get() = projects.toList()

  suspend fun openProject(name: String): Project {
    val project = Project(name)
    projects += project
    // The host's next-edit engine keeps the project's edit history from the moment it opens.
    NextEditRecentFileChangesProvider.getInstance(project)
    // Run before returning; the platform runs them in the background after the project opens.
    for (activity in ProjectActivity.EP_NAME.extensionList) {
      activity.execute(project)
    }
    return project
  }

  fun closeProject(project: Project) {
    projects -= project
    Disposer.dispose(project)
  }

  companion object {
    private val instance = ProjectManager()

    fun getInstance(): ProjectManager = instance
  }
}
