// Host stand-in: the IDE platform's threading annotation.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
annotation class RequiresReadLock
