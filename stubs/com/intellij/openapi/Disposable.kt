// Host stand-in: the IDE platform's Disposable, the unit of the disposal tree that Disposer keeps.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
