package com.intellij.lang.typescript.compiler.languageService

import com.intellij.openapi.project.Project

/**
 * Parses a diagnostic whose text is a chain of messages, one a line, each further message indented
 * under the one it explains.
 */
object DiagnosticMessageWithConcatenatedItemsParser {
  fun parse(text: String, code: Int, project: Project?, info: LanguageServiceInfo?): List<DiagnosticMessageItem> =
    text.lines().filter { it.isNotBlank() }.map { line ->
      DiagnosticMessageItem(line.length - line.trimStart().length, DiagnosticMessageParser.INSTANCE.parse(line.trim(), code, project, info))
    }

  /** The prefix goes before the first message; each further message is a block indented by its depth. */
  fun messageItemsToHtml(items: List<DiagnosticMessageItem>, prefix: String, project: Project?): String {
    val result = StringBuilder()
    items.forEachIndexed { index, item ->
      val html = DiagnosticMessageParser.INSTANCE.fragmentsToHtml(item.fragments, project)
      if (index == 0) result.append(prefix).append(html)
      else result.append("<div style=\"margin-left: ").append(item.depth * 4).append("px\">").append(html).append("</div>")
    }
    return result.toString()
  }
}
