// Host stand-in: the IDE platform's project ids, by which the frontend and backend name a project.
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key

data class ProjectId(val value: String)

private val PROJECT_ID_KEY = Key.create<ProjectId>("ProjectId")

fun Project.projectId(): ProjectId {
  getUserData(PROJECT_ID_KEY)?.let { return it }
  replace(PROJECT_ID_KEY, null, ProjectId(java.util.UUID.randomUUID().toString()))
  return getUserData(PROJECT_ID_KEY)!!
}

/** The open project with this id, or null. */
fun ProjectId.findProjectOrNull(): Project? = ProjectManager.getInstance().openProjects.firstOrNull { it.projectId() == this }
