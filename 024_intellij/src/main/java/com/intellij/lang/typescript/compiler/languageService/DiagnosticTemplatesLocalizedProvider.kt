/*
 * Reads localized diagnostic templates from a locale subfolder of the given service path, but only
 * if diagnosticMessages.generated.json exists there. It uses its own parser, because this format
 * puts the template in the value and the code in the key. Results are cached through
 * DiagnosticTemplatesMemoryCache, and a missing file gives an empty list.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.JsonParser
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.io.isFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

@Service(Service.Level.PROJECT)
class DiagnosticTemplatesLocalizedProvider {
  private val myCache: DiagnosticTemplatesMemoryCache = DiagnosticTemplatesMemoryCache(::getCodeToTemplate)

  @RequiresBackgroundThread
  fun getTemplates(servicePath: String, locale: String, getCriteria: DiagnosticTemplatesMemoryCache.GetCriteria): List<String> {
    return getTemplatesFile(servicePath, locale)?.let { file -> myCache.getTemplates(file, getCriteria) } ?: emptyList()
  }

  private fun getTemplatesFile(servicePath: String, locale: String): Path? {
    val file: Path = Paths.get(servicePath, locale, "diagnosticMessages.generated.json")
    return if (file.isFile) file else null
  }

  /**
   * Lazily yields code paired with template. For example, the key "Missing_semicolon_1005" with a
   * string value gives the suffix "1005" after the last underscore, which yields 1005 to that
   * value.
   */
  private fun getCodeToTemplate(file: Path): Sequence<Pair<Int, String>> {
    return sequence {
      val root = Files.newBufferedReader(file).use { JsonParser.parseReader(it) }

      if (!root.isJsonObject) {
        Logger.getInstance(DiagnosticTemplatesEnProvider::class.java).error("Not json object: $file")
        return@sequence
      }

      for ((jsonKey, jsonVal) in root.asJsonObject.entrySet()) {
        if (jsonVal.isJsonPrimitive && jsonVal.asJsonPrimitive.isString) {
          val lastIndexOfUnderscore = jsonKey.lastIndexOf('_')
          if (lastIndexOfUnderscore != -1) {
            val codeStr = jsonKey.substring(lastIndexOfUnderscore + 1)
            try {
              val code = codeStr.toInt()
              yield(code to jsonVal.asString)
              // Skips the error log below for entries that parsed correctly.
              continue
            }
            catch (e: NumberFormatException) {
              // reported as unexpected below
            }
          }
        }
        // Reached for non-string values, for keys with no underscore and for suffixes that are not
        // integers. Each such entry is logged and skipped.
        Logger.getInstance(DiagnosticMessageParser::class.java).error("Unexpected json key=$jsonKey, value=$jsonVal")
      }
    }
  }
}
