// Host stand-in: the next-edit engine's diagnostics: the records providers report, the reporter
// that keeps them, and its logger wrapper.
package com.intellij.ml.llm.nextEdits.backend.diagnostics

import com.intellij.lang.Language
import com.intellij.ml.llm.nextEdits.common.DelegateClassificationResult
import com.intellij.ml.llm.nextEdits.common.NextEditTriggerReason
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CopyOnWriteArrayList

data class NextEditAgentDelegationHistoryItem(val filePath: String, val unifiedDiff: String)

data class NextEditAgentDelegationFunctionImplementation(
  val language: Language,
  val triggerReason: NextEditTriggerReason,
  val signatureText: String,
  val selectedLlmAgentId: String?,
  val currentFileSize: Int,
  val backendHistorySize: Int,
  val currentEditorContent: String,
  val historyActions: List<NextEditAgentDelegationHistoryItem>,
  val isFunctionPartlyImplemented: Boolean,
)

data class NextEditAgentDelegationFunctionImplementationClassifier(
  val metadata: NextEditAgentDelegationFunctionImplementation,
  val predictedDecision: DelegateClassificationResult,
  val prompt: String,
  val inferenceDurationMs: Long,
  val fromCache: Boolean,
)

/** Keeps what a provider reports, in order. */
class NextEditProviderReporter {
  val functionImplementations: MutableList<NextEditAgentDelegationFunctionImplementation> = CopyOnWriteArrayList()
  val classifiers: MutableList<NextEditAgentDelegationFunctionImplementationClassifier> = CopyOnWriteArrayList()

  fun onAgentDelegationFunctionImplementation(payload: NextEditAgentDelegationFunctionImplementation) {
    functionImplementations += payload
  }

  fun onAgentDelegationFunctionImplementationClassifier(classifier: NextEditAgentDelegationFunctionImplementationClassifier) {
    classifiers += classifier
  }
}

class BackendNextEditDiagnosticsLogger(private val logger: Logger) {
  fun debug(message: String) = logger.debug(message)

  fun error(message: String) = logger.error(message)
}
