// Host stand-in: the IDE platform's files: a path, and its text kept in one document.
package com.intellij.openapi.vfs

class VirtualFile(val path: String, internal val initialText: String) {
  val name: String get() = path.substringAfterLast('/')
  /**
   * A name without a dot gives an empty string here; the platform's VirtualFile gives null.
   */
  val extension: String get() = name.substringAfterLast('.', "")

  override fun toString(): String = path
}
