/*
 * A project-level service memoizes delegate-classifier inferences in a Caffeine cache that is
 * bounded in size and drops each entry a fixed time after it was written. Keys are 64-bit hashes
 * of the model id and both prompts, not the texts themselves. On a miss, getOrCompute runs the
 * caller's compute function and stores the result only if it is Completed. On a hit, it returns a
 * copy marked as coming from the cache. Size and time-to-live come from registry values with
 * built-in defaults, and test instances can pass their own.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import ai.grazie.model.llm.profile.LLMProfileID

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.getStableFnvHash
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

import java.time.Duration

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

@ApiStatus.Internal
@Service(Service.Level.PROJECT)
class DelegateClassifierCache private constructor(
  maxSize: Long,
  ttl: Duration,
) {
  /**
   * Entries expire ttl after being put, and reads do not extend that. Past maxSize entries,
   * Caffeine evicts older ones.
   */
  private val cache: Cache<Long, DelegateClassifierInference.Completed> = Caffeine.newBuilder()
    .maximumSize(maxSize)
    .expireAfterWrite(ttl)
    .build()

  /**
   * This runs when the project service is created. It reads the registry once, so later registry
   * changes do not affect an existing instance.
   */
  @Suppress("unused")
  constructor() : this(maxSizeFromRegistry(), ttlFromRegistry())

  companion object {
    private const val MAX_SIZE_KEY = "llm.nextEdit.agent.delegation.classifierCache.maxSize"
    private const val TTL_SECONDS_KEY = "llm.nextEdit.agent.delegation.classifierCache.ttlSeconds"

    private const val DEFAULT_MAX_SIZE = 100
    private const val DEFAULT_TTL_SECONDS = 600

    fun getInstance(project: Project): DelegateClassifierCache = project.service()

    @TestOnly
    fun createCustomInstance(maxSize: Long, ttl: Duration): DelegateClassifierCache =
      DelegateClassifierCache(maxSize, ttl)

    private fun maxSizeFromRegistry(): Long =
      Registry.intValue(MAX_SIZE_KEY, DEFAULT_MAX_SIZE).toLong()

    private fun ttlFromRegistry(): Duration =
      Duration.ofSeconds(Registry.intValue(TTL_SECONDS_KEY, DEFAULT_TTL_SECONDS).toLong())
  }

  // Only completed inferences are cached; a cache hit is returned marked as coming from the cache.
  suspend fun getOrCompute(
    model: LLMProfileID,
    systemPrompt: String,
    userPrompt: String,
    compute: suspend (LLMProfileID, String, String) -> DelegateClassifierInference,
  ): DelegateClassifierInference {
    val key = cacheKey(model, systemPrompt, userPrompt)
    // The copy carries fromCache = true, while the stored entry is left as it was put.
    cache.getIfPresent(key)?.let { return it.copy(fromCache = true) }

    val computed = compute(model, systemPrompt, userPrompt)
    // NoResult is never stored, so an input that gave no result is computed again on the next
    // call.
    if (computed is DelegateClassifierInference.Completed) {
      cache.put(key, computed)
    }
    return computed
  }

  private fun cacheKey(model: LLMProfileID, systemPrompt: String, userPrompt: String): Long {
    // The NUL separators keep field boundaries apart, so system "ab" with user "c" and system "a"
    // with user "bc" hash different material.
    val material = "${model.id}\u0000$systemPrompt\u0000$userPrompt"
    return getStableFnvHash(material)
  }
}
