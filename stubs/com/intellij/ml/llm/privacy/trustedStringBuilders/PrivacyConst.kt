// Host stand-in: the assistant's privacy wrappers, which mark text as safe to send to an LLM.
package com.intellij.ml.llm.privacy.trustedStringBuilders

/** Text marked as safe to send; [value] is the text itself. */
data class PrivacyConstString(val value: String)

fun getPrivacyConst(text: String): PrivacyConstString = PrivacyConstString(text)
