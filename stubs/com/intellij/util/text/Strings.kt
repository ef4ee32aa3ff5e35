// Host stand-in: the IDE platform's string helpers.
package com.intellij.util.text

/** Null for a null or empty string. */
fun String?.nullize(): String? = if (isNullOrEmpty()) null else this
