/*
 * Builds HTML tooltip messages from JavaScriptBundle or InspectionJSBundle patterns. Arguments are
 * first turned into escaped or highlighted HTML and placed into the pattern. Then each
 * <code>…</code> span in the result is replaced by lexer-highlighted text, and the whole is
 * wrapped as HTML. All highlighting goes through the project's JSTooltipWithHtmlHighlighter
 * service.
 */
package com.intellij.lang.javascript.validation

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.psi.JSType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.xml.util.XmlStringUtil
import com.ixretro.inspectjs.InspectionJSBundle

@Service(Service.Level.PROJECT)
class JSBundleMessageHighlighter(private val project: Project) {

  fun message(propertyKey: String, vararg arguments: Any): String {
    val convertedArguments = convertArguments(arguments)

    val message = JavaScriptBundle.message(propertyKey, *convertedArguments)
    return XmlStringUtil.wrapInHtml(applyCodeTags(message))
  }

  fun messageFromInspectionBundle(propertyKey: String, vararg arguments: Any): String {
    val convertedArguments = convertArguments(arguments)

    val message = InspectionJSBundle.message(propertyKey, *convertedArguments)
    return XmlStringUtil.wrapInHtml(applyCodeTags(message))
  }

  /**
   * Strings are escaped. A JSType is rendered as presentable text, highlighted, and escaped
   * instead if highlighting yields null. The wrapper classes and PsiElement go to the highlighter
   * service. Any other value passes through unchanged.
   */
  private fun convertArguments(arguments: Array<out Any>): Array<Any> {
    return Array(arguments.size) { i ->
      when (val argument = arguments[i]) {
        is String -> XmlStringUtil.escapeString(argument)
        is JSType -> {
          val typeText = argument.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
          JSTooltipWithHtmlHighlighter.highlightType(typeText, project) ?: XmlStringUtil.escapeString(typeText)
        }
        is NameOfElement -> project.service<JSTooltipWithHtmlHighlighter>().highlightName(argument.name, argument.element)
        is PsiElement -> project.service<JSTooltipWithHtmlHighlighter>().highlightTypeOrStmt(argument.text)
        is TextWithAttributes -> project.service<JSTooltipWithHtmlHighlighter>().applyAttributes(argument.text, argument.textAttributesKey)
        else -> argument
      }
    }
  }

  /**
   * The tags themselves are dropped. For example, "a <code>x</code> b" gives start 2, so "a " is
   * appended; the text x runs from 8 to 9 and is appended highlighted; end becomes 16, no further
   * <code> is found, and " b" is appended. Every <code> needs a matching </code> after it.
   */
  private fun applyCodeTags(message: String): String {
    var end = 0
    var start = message.indexOf("<code>")
    if (start == -1) {
      return message
    }

    val result = StringBuilder()
    do {
      val hasMore = start != -1
      if (!hasMore) {
        start = message.length
      }

      result.append(message, end, start)
      if (!hasMore) {
        break
      }

      // 6 is the length of "<code>".
      start += 6
      end = message.indexOf("</code>", start)
      val text = message.substring(start, end)
      // 7 is the length of "</code>", so end points just past the closing tag.
      end += 7

      result.append(project.service<JSTooltipWithHtmlHighlighter>().highlightWithLexer(text))

      start = message.indexOf("<code>", end)
    }
    while (true)

    return result.toString()
  }

  /**
   * Lets callers mark an argument to be highlighted as a name tied to its element.
   */
  class NameOfElement(val name: String, val element: PsiElement)
  class TextWithAttributes(val text: String, val textAttributesKey: TextAttributesKey)
}
