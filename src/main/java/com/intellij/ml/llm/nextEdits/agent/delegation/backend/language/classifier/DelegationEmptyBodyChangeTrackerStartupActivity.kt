package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.application

/**
 * Eagerly materialises [DelegationEmptyBodyChangeTracker] at project open, so that the
 * edit-event subscription in its `init` block is started.
 */
class DelegationEmptyBodyChangeTrackerStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Tests create the service themselves; its init also skips the subscription in unit-test mode.
    if (application.isUnitTestMode) return
    // Service materialisation is gated by the delegation flag.
    if (!DelegationEmptyBodyChangeTracker.isDelegationEnabled()) return
    // Requesting the service is enough to run its init and start the subscription.
    DelegationEmptyBodyChangeTracker.getInstance(project)
  }
}
