/*
 * Runs a local HTTP server with three endpoints to check that the staging gateway posts a model
 * name plus a system and a user message with the JWT header, and returns the first choice's
 * content, or null on a 500 status or a body that is not JSON.
 */
package com.intellij.ml.llm.nextEdits.agent.delegation.backend.language.classifier

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DelegateClassifierStagingGatewayTest {
  @Test
  fun `the gateway posts the chat and returns the first choice, null on a failed status or a malformed body`() = runBlocking {
    var received: JsonObject? = null
    var token: String? = null
    // Port 0 lets the OS pick a free port, which is read back from server.address below.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Each handler overwrites the recorded body and header, so the assertions after a call see
    // that call's request.
    fun reply(path: String, status: Int, body: String) = server.createContext(path) { exchange ->
      received = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
      token = exchange.requestHeaders.getFirst("Grazie-Authenticate-JWT")
      // The declared length is the byte count, not the character count.
      val bytes = body.toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    // The reply has two choices, and only the first one's content must come back, as a string left
    // unparsed.
    reply("/ok", 200, """{"choices": [{"message": {"content": "{\"score\": 2.2}"}}, {"message": {"content": "other"}}]}""")
    reply("/fail", 500, """{"choices": [{"message": {"content": "2.9"}}]}""")
    reply("/bad", 200, "not json")
    server.start()
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      assertEquals("""{"score": 2.2}""", DelegateClassifierStagingGateway.requestChatCompletion("tok", "sys", "usr", "$base/ok"))
      assertEquals("tok", token)
      assertTrue(received!!["model"]!!.jsonPrimitive.content.isNotBlank())
      val messages = received!!["messages"]!!.jsonArray.map { it.jsonObject.let { m -> m["role"]!!.jsonPrimitive.content to m["content"]!!.jsonPrimitive.content } }
      assertEquals(listOf("system" to "sys", "user" to "usr"), messages)

      assertNull(DelegateClassifierStagingGateway.requestChatCompletion("tok", "sys", "usr", "$base/fail"))
      // A 200 status with a body that is not JSON still gives null.
      assertNull(DelegateClassifierStagingGateway.requestChatCompletion("tok", "sys", "usr", "$base/bad"))
    }
    finally {
      // stop(0) shuts the server down without waiting for open exchanges.
      server.stop(0)
    }
  }
}
