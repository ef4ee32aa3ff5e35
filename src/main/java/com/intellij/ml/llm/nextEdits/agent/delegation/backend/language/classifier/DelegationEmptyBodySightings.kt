/*
 * Remembers, per project, which functions were recently seen with an empty body, along with how
 * many line breaks that body had. Each function is identified by a 64-bit hash of its file path
 * plus its signature with whitespace removed. Recording, lookup, update and removal all derive
 * this same key. A bounded Caffeine cache drops entries once they exceed the size limit or their
 * expire-after-write time runs out.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.ml.llm.nextEdits.agent.delegation.backend.utils.getStableFnvHash
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import java.time.Duration

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class DelegationEmptyBodySightings private constructor(
  maxSize: Long,
  ttl: Duration
) {

  /**
   * The platform service constructor reads its limits from the Registry, which defaults to 200
   * entries and 15 * 60 = 900 seconds.
   */
  constructor() : this(maxSizeFromRegistry(), ttlFromRegistry())

  fun recordEmptySighting(filePath: String, signatureText: String, bodyLineBreakCount: Int) {
    sightings.put(sightingKey(filePath, signatureText), bodyLineBreakCount)
  }

  fun hasRecentEmptySighting(filePath: String, signatureText: String): Boolean {
    // Checks presence only, so a stored count of 0 still counts as a sighting.
    return lastObservedLineBreaks(filePath, signatureText) != null
  }

  /**
   * Returns the amount of line breaks in the empty body observed at the previous trigger sighting
   * for the given function, or `null` if no sighting is present.
   */
  fun lastObservedLineBreaks(filePath: String, signatureText: String): Int? {
    return sightings.getIfPresent(sightingKey(filePath, signatureText))
  }

  /**
   * Updates the stored line break count for an existing sighting. No-op if the sighting already
   * expired.
   */
  fun updateSightingLineBreaks(filePath: String, signatureText: String, bodyLineBreakCount: Int) {
    // Unlike put in recordEmptySighting, computeIfPresent never creates an entry, so an evicted or
    // expired sighting stays absent.
    sightings.asMap().computeIfPresent(sightingKey(filePath, signatureText)) { _, _ -> bodyLineBreakCount }
  }

  /**
   * Invalidates the sighting for this function.
   */
  fun removeEmptySighting(filePath: String, signatureText: String) {
    sightings.invalidate(sightingKey(filePath, signatureText))
  }

  @TestOnly
  fun clear() {
    sightings.invalidateAll()
  }

  private fun sightingKey(filePath: String, signatureText: String): Long {
    // The signature is compared without whitespace.
    val material = buildString {
      append(filePath)
      // The NUL character separates the path from the signature, so characters cannot shift
      // between the two parts and still yield the same material.
      append('\u0000')
      // For example, "fun f(a: Int)" and "fun f(a:Int)" produce the same key.
      append(signatureText.filterNot { it.isWhitespace() })
    }

    return getStableFnvHash(material)
  }

  /**
   * Entries beyond maxSize are evicted, so a lookup can miss even before the TTL has passed.
   */
  private val sightings = Caffeine.newBuilder()
    .maximumSize(maxSize)
    .expireAfterWrite(ttl)
    .build<Long, Int>()

  companion object {
    private const val MAX_SIZE_KEY = "llm.nextEdit.agent.delegation.emptySighting.maxSize"
    private const val TTL_SECONDS_KEY = "llm.nextEdit.agent.delegation.emptySighting.ttlSeconds"
    private const val DEFAULT_MAX_SIZE = 200
    private const val DEFAULT_TTL_SECONDS = 15 * 60

    fun getInstance(project: Project): DelegationEmptyBodySightings = project.service()

    @TestOnly
    fun createCustomInstance(maxSize: Long, ttl: Duration): DelegationEmptyBodySightings {
      return DelegationEmptyBodySightings(maxSize, ttl)
    }

    private fun maxSizeFromRegistry(): Long = Registry.intValue(MAX_SIZE_KEY, DEFAULT_MAX_SIZE).toLong()

    private fun ttlFromRegistry(): Duration = Duration.ofSeconds(Registry.intValue(TTL_SECONDS_KEY, DEFAULT_TTL_SECONDS).toLong())
  }
}
