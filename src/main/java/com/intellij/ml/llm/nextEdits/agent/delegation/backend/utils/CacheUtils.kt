package com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils

/**
 * Standard FNV-1a 64-bit offset basis written as a signed Long, since it exceeds Long.MAX_VALUE.
 */
private const val FNV_OFFSET_BASIS = -3750763034362895579L
private const val FNV_PRIME = 1099511628211L

/**
 * Stable FNV-1a 64-bit hash over the UTF-16 chars of [content].
 */
fun getStableFnvHash(content: String): Long {
	var hash = FNV_OFFSET_BASIS
	for (ch in content) {
		hash = hash xor ch.code.toLong()
		// Multiplication wraps on overflow as FNV expects; an empty string hashes to the offset
		// basis.
		hash *= FNV_PRIME
	}
	return hash
}
