// Host stand-in: the IDE platform's threading assertions over the stand-in's read-write lock.
package com.intellij.util.concurrency

import com.intellij.util.application

object ThreadingAssertions {
  fun assertReadAccess() {
    check(application.isReadAccessAllowed) { "Read access is allowed from inside read-action only" }
  }
}
