/*
 * Reads the JSON-RPC methods that lsp4j derives from the server interface, checks the custom
 * element-type request sits beside the standard ones, then serializes such a request with a
 * handler built from those same methods and inspects the JSON it produces field by field.
 */
package com.intellij.lang.typescript.lsp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.LspGetElementTypeRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.Position;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.Range;
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage;
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The custom LSP request for an element's type: its method name and the JSON the client sends. */
class JSFrameworkLsp4jServerTest {
  @Test
  void elementTypeRequestIsSentAsTheCustomMethod() {
    Map<String, JsonRpcMethod> methods = ServiceEndpoints.getSupportedMethods(JSFrameworkLsp4jServer.class);
    JsonRpcMethod method = methods.get("$/ij/getElementType");
    assertNotNull(method, "no custom request method: " + methods.keySet());
    // The handler built below from this map takes the params type of the method from its declared
    // parameter types, so this is the class it writes and reads for the request.
    assertEquals(LspGetElementTypeRequestArgs.class, method.getParameterTypes()[0]);
    assertTrue(methods.containsKey("textDocument/hover"), "the standard server methods are kept");

    RequestMessage request = new RequestMessage();
    request.setId(7);
    request.setMethod("$/ij/getElementType");
    request.setParams(new LspGetElementTypeRequestArgs("file:///p/a.ts", new Range(new Position(2, 4), new Position(2, 9)), true));
    // Parsing the serialized text back into a Gson tree lets each field be read by name instead of
    // comparing whole strings.
    JsonObject json = JsonParser.parseString(new MessageJsonHandler(methods).serialize(request)).getAsJsonObject();
    assertEquals("2.0", json.get("jsonrpc").getAsString());
    assertEquals("$/ij/getElementType", json.get("method").getAsString());
    JsonObject params = json.getAsJsonObject("params");
    // The document is carried under the key file, not uri, and the range nests start and end
    // objects that each hold a character.
    assertEquals("file:///p/a.ts", params.get("file").getAsString());
    assertEquals(4, params.getAsJsonObject("range").getAsJsonObject("start").get("character").getAsInt());
    assertEquals(9, params.getAsJsonObject("range").getAsJsonObject("end").get("character").getAsInt());
    assertTrue(params.get("forceReturnType").getAsBoolean());
  }
}
