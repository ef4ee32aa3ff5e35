// Host stand-in: the assistant's helper that joins a streamed LLM reply into one text.
package com.intellij.ml.llm.core.clients

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold

suspend fun Flow<String>.toText(): String = fold(StringBuilder()) { text, chunk -> text.append(chunk) }.toString()
