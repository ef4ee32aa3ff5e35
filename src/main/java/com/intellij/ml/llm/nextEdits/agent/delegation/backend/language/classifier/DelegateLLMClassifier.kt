package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import ai.grazie.model.llm.profile.LLMProfileID
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.ml.llm.nextEdits.common.DelegateClassificationResult
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.text.nullize
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

private val EP = LanguageExtension<DelegateLLMClassifier>("com.intellij.ml.llm.nextEdits.agent.delegation.backend.delegateClassifier")

/**
 * Returns null when no classifier is registered for the language.
 */
fun DelegateLLMClassifier.Companion.getOrNull(language: Language): DelegateLLMClassifier? {
  return EP.forLanguage(language)
}

/**
 * Registry key holding the auth token for the staging classifier endpoint.
 */
private const val STAGING_TOKEN_KEY = "llm.nextEdit.agent.delegation.classifier.stagingToken"

internal val CLASSIFIER_MODEL = LLMProfileID("vllm-mellum2")

// Minimum classifier score at which a delegation suggestion is produced.
const val AGENT_DELEGATION_SCORE_THRESHOLD = 1.8
/**
 * Parsed scores are clamped into this range, so 4.2 becomes 3.0 and -1 becomes 0.0.
 */
private const val MIN_SCORE = 0.0
private const val MAX_SCORE = 3.0
private const val SCORE_FIELD = "score"

/**
 * The four %s slots take, in order, the history, the file context, the task name and the task
 * description; a literal % elsewhere in this text would break format.
 */
private val USER_PROMPT_TEMPLATE = """
  Recent edit history:

  %s

  Current file state:

  %s

  Estimate how suitable a %s task is for a powerful implementation model. Use only the fields shown above; the target edit is hidden.

  %s

  A strong candidate has both a well-supported intended implementation and enough implementation burden that a low-latency completion model may miss important behavior.

  Estimate two components on a 0-3 scale. Use intermediate values such as 1.5 or 2.5 when the case falls between anchors. Score the two components independently.

  Intent score (0-3): how strongly the provided evidence constrains the target implementation.

  - 0: No reliable target can be inferred, or the evidence is contradictory.
  - 1: A plausible implementation can be inferred, but important behavior is unspecified.
  - 2: The main behavior is supported, with some details still ambiguous.
  - 3: The requirements are explicit and essentially unambiguous.

  Complexity score (0-3): the burden of generating the smallest complete target method body supported by the evidence. Judge the semantics of the likely change, not its line count — short code with nuanced behavior can be complex, and long mechanical code can be simple.

  - 0 — Trivial: no-op or mechanical (whitespace, a rename, or a single obvious token/line).
  - 1 — Simple: a few straightforward local lines or ordinary boilerplate.
  - 2 — Moderate: a self-contained algorithm with some non-trivial logic.
  - 3 — Complex: multi-step logic, nuanced behavior, non-local dependencies, or intricate control flow.

  Combine the components:
  score = 0.6 * intent_score + 0.4 * complexity_score
  Return the score as a continuous value in [0, 3]; do not round it.

  Return only valid JSON: {"reasoning": "...", "score": z}, reasoning field must follow exactly: "intent <x> — <intent reasoning>; complexity <y> — <complexity reasoning>", use <=50 words for each reasoning part.
""".trimIndent()

internal fun getStagingToken(): String? {
  // An unset or empty registry value becomes null.
  return Registry.stringValue(STAGING_TOKEN_KEY)?.nullize()
}

/**
 * Name of the delegation task substituted into the classifier prompt.
 */
internal fun DelegationTriggerKind.taskName(): String = when (this) {
  DelegationTriggerKind.FUNCTION_EMPTY_BODY -> "function implementation"
  DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED -> "partly implemented function implementation"
}

private fun DelegationTriggerKind.taskDescription(targetFunction: String): String {
  val task = when (this) {
    DelegationTriggerKind.FUNCTION_EMPTY_BODY ->
      "The task is to implement the target function. Its current signature and empty body:"
    DelegationTriggerKind.FUNCTION_PARTLY_IMPLEMENTED ->
      "The task is to complete the partly implemented target function, preserving its existing code. " +
      "Its current signature and body:"
  }
  // A blank line separates the task sentence from the function text, for example "...empty
  // body:\n\nfun f() {}".
  return "$task\n\n$targetFunction"
}

@ApiStatus.Internal
@VisibleForTesting
fun renderUserPrompt(
  triggerKind: DelegationTriggerKind,
  history: String,
  fileContext: String,
  targetFunction: String,
): String {
  // The arguments must keep the order of the %s slots in USER_PROMPT_TEMPLATE.
  return USER_PROMPT_TEMPLATE.format(
    history,
    fileContext,
    triggerKind.taskName(),
    triggerKind.taskDescription(targetFunction),
  )
}

@ApiStatus.Internal
@VisibleForTesting
fun parseClassifierScore(rawResponse: String): Double? {
  val response = rawResponse.trim()
  // A JSON "score" field wins; otherwise the whole trimmed reply may be a bare number such as
  // "2.4". NaN is dropped, and out-of-range values are clamped, not rejected.
  return (parseScoreFromJson(response) ?: response.toDoubleOrNull())
    ?.takeUnless(Double::isNaN)
    ?.coerceIn(MIN_SCORE, MAX_SCORE)
}

@ApiStatus.Internal
@VisibleForTesting
fun toClassificationResult(score: Double?): DelegateClassificationResult =
  if (score != null && score >= AGENT_DELEGATION_SCORE_THRESHOLD) {
    DelegateClassificationResult.FUNCTION_IMPLEMENTATION_DELEGATION
  }
  else {
    DelegateClassificationResult.NO_DELEGATION
  }

private fun parseScoreFromJson(response: String): Double? {
  // The span from the first '{' to the last '}' is parsed, so prose or code fences around a single
  // JSON object are skipped. Text with two separate objects fails to parse and yields null.
  val start = response.indexOf('{')
  val end = response.lastIndexOf('}')
  if (start < 0 || end <= start) return null

  return try {
    val element = Json.parseToJsonElement(response.substring(start, end + 1)).jsonObject[SCORE_FIELD]
    // A string score such as "2.5" is also accepted; a non-numeric value gives null.
    element?.jsonPrimitive?.doubleOrNull
  }
  catch (e: Exception) {
    // Rethrown before logging so cancellation passes through; other parse errors are logged only
    // at debug level.
    rethrowControlFlowException(e)
    DelegateLLMClassifier.LOG.debug("Cannot parse agent-delegation classifier verdict", e)
    null
  }
}
