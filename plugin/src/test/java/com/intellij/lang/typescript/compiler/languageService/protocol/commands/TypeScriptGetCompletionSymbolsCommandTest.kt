/*
 * Checks the completion-symbols command of the TypeScript language service. It checks the request
 * name and arguments the command sends and the protocol support it reports. It also checks how
 * processResult maps the service's answer: an object body comes back as the very same instance,
 * while an array body or a null body gives null.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.lang.typescript.compiler.TypeScriptServiceQueueCommand
import com.intellij.lang.typescript.compiler.TypeScriptServiceResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TypeScriptGetCompletionSymbolsCommandTest {
  /**
   * One argument set shared by both tests, so assertSame can prove the command keeps this exact
   * instance rather than a copy.
   */
  private val args = TypeScriptGetCompletionSymbolsRequestArgs("/p/a.ts", Position(2, 5), "/p/tsconfig.json")

  @Test
  fun sendsTheSymbolsRequestAndHandsBackTheObjectBody() {
    val command = TypeScriptGetCompletionSymbolsCommand(args, null)
    assertEquals("ideGetCompletionSymbols", command.command)
    assertSame(args, command.args)
    assertTrue(command.getProtocolSupport() is TypeScriptServiceQueueCommand.UniversalSupport)
    val body = JsonObject().apply { addProperty("symbols", 3) }
    assertSame(body, command.processResult(TypeScriptServiceResult(body)))
  }

  @Test
  fun anAnswerWithoutAnObjectBodyGivesNoSymbols() {
    val command = TypeScriptGetCompletionSymbolsCommand(args, null)
    assertNull(command.processResult(TypeScriptServiceResult(JsonArray())))
    assertNull(command.processResult(TypeScriptServiceResult(null)))
  }
}
