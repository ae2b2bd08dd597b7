// Stand-in for the host: reads a web-types file into its model.
@file:JvmName("WebTypesJsonUtils")

package com.intellij.webSymbols.webTypes

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.webSymbols.webTypes.json.BaseContribution
import com.intellij.webSymbols.webTypes.json.Contributions
import com.intellij.webSymbols.webTypes.json.SourceBase
import com.intellij.webSymbols.webTypes.json.SourceFileOffset
import com.intellij.webSymbols.webTypes.json.SourceSymbol
import com.intellij.webSymbols.webTypes.json.WebTypes
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Reads the web-types JSON in the stream (and closes it). A stream that is no JSON object fails with
 * an exception, as a malformed file does.
 */
fun readWebTypes(inputStream: InputStream?): WebTypes {
  requireNotNull(inputStream) { "No web-types content" }
  val root = InputStreamReader(inputStream, StandardCharsets.UTF_8).use { JsonParser.parseReader(it) }
  require(root.isJsonObject) { "A web-types file holds a JSON object" }
  val obj = root.asJsonObject
  return WebTypes(obj.string("name"), obj.string("version"), obj.string("framework"), obj.string("js-types-syntax"),
                  readContributions(obj.get("contributions")))
}

private fun readContributions(element: JsonElement?): Contributions {
  if (element == null || !element.isJsonObject) return Contributions(emptyMap())
  val result = LinkedHashMap<String, Map<String, List<BaseContribution>>>()
  for ((namespace, kinds) in element.asJsonObject.entrySet()) {
    if (!kinds.isJsonObject) continue
    val byKind = LinkedHashMap<String, List<BaseContribution>>()
    for ((kind, symbols) in kinds.asJsonObject.entrySet()) {
      // A kind holds a list of symbols; a single object is a list of one.
      val items = when {
        symbols.isJsonArray -> symbols.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
        symbols.isJsonObject -> listOf(symbols.asJsonObject)
        else -> continue
      }
      byKind[kind] = items.map { readContribution(it) }
    }
    result[namespace] = byKind
  }
  return Contributions(result)
}

private fun readContribution(obj: JsonObject): BaseContribution {
  // Nested symbols sit under the namespace names beside the symbol's own properties.
  val nested = JsonObject()
  for (namespace in listOf("html", "css", "js")) {
    obj.get(namespace)?.let { nested.add(namespace, it) }
  }
  return BaseContribution(obj.string("name"), obj.string("description"), readSource(obj.get("source")), readContributions(nested))
}

private fun readSource(element: JsonElement?): SourceBase? {
  if (element == null || !element.isJsonObject) return null
  val obj = element.asJsonObject
  return when {
    obj.has("offset") || obj.has("file") -> SourceFileOffset(obj.string("file"), obj.int("offset"))
    obj.has("symbol") || obj.has("module") -> SourceSymbol(obj.string("module"), obj.string("symbol"))
    else -> null
  }
}

private fun JsonObject.string(name: String): String? =
  get(name)?.takeIf { it.isJsonPrimitive }?.asString

private fun JsonObject.int(name: String): Int? =
  get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
