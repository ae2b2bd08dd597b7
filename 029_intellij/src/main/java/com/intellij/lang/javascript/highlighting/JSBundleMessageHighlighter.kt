/*
 * Builds HTML tooltip text from the JavaScript message bundle. message first escapes or highlights
 * each argument according to its kind. It then formats the bundle entry with those arguments,
 * highlights the text inside each code tag, and wraps the result in HTML. NameOfElement and
 * TextWithAttributes let callers choose name highlighting or explicit text attributes for an
 * argument. As a project-level service, it keeps its project for the highlighter calls.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.javascript.JSTypeEngineEvaluation
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.psi.JSType
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.xml.util.XmlStringUtil
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

/**
 * Utility class to process `XmlStringUtil.wrapInHtml(JavaScriptBundle.message("<key>", <var args>));` messages
 * Also this class highlights the contents of <code>...</code> tags found in the message text.
 */
@Service(Service.Level.PROJECT)
class JSBundleMessageHighlighter(private val project: Project) {
  fun message(propertyKey: @PropertyKey(resourceBundle = JavaScriptBundle.BUNDLE) String, vararg arguments: Any): @Nls String {
    val convertedArguments = convertArguments(arguments)
    val rawMessage = JavaScriptBundle.message(propertyKey, *convertedArguments);
    val wrappedInHtmlMessage = XmlStringUtil.wrapInHtml(applyCodeTags(rawMessage))

    return wrappedInHtmlMessage
  }

  /**
   * Strings are escaped so their markup shows as plain text. JSType arguments are highlighted from
   * their presentable type text, and NameOfElement is highlighted under the local built-in type
   * engine. Other PsiElements use their trimmed source text, TextWithAttributes gets its given
   * key, and any other value passes through unchanged.
   */
  private fun convertArguments(arguments: Array<out Any>): Array<Any> {
    val convertedArguments =
      arguments.map {
        when (it) {
          is String -> XmlStringUtil.escapeString(it)
          is JSType -> JSTooltipWithHtmlHighlighter.highlightTypeOrStmt(project, it.getTypeText(JSType.TypeTextFormat.PRESENTABLE))
          is NameOfElement -> JSTypeEngineEvaluation.withLocalBuiltInTypeEngine(Supplier { JSTooltipWithHtmlHighlighter.highlightName(it.element, it.name) })
          is PsiElement -> JSTooltipWithHtmlHighlighter.highlightTypeOrStmt(project, it.text.trim())
          is TextWithAttributes -> JSTooltipWithHtmlHighlighter.applyAttributes(project, it.text, it.textAttributesKey)
          else -> it
        }
      }.toTypedArray()

    return convertedArguments
  }

  /**
   * Copies the text between code tags unchanged. It keeps each tag pair and lexer-highlights the
   * tag's content, unless that content already starts with a span. For example, "Use
   * <code>x</code>." keeps "Use ", highlights x inside the tags, then appends ".".
   */
  private fun applyCodeTags(message: @Nls String): String {
    val codeTagStart = "<code>";
    val codeTagEnd = "</code>";
    val appendableMessage = StringBuilder()

    var currentIndex = 0;
    var openTagIndex = message.indexOf(codeTagStart, currentIndex)

    while (openTagIndex != -1) {
      appendableMessage.append(message, currentIndex, openTagIndex)

      val startOfCode = openTagIndex + codeTagStart.length;
      val closeTagIndex = message.indexOf(codeTagEnd, startOfCode)
      // The search resumes after the closing tag, so the next match cannot start inside code that
      // was already processed.
      currentIndex = closeTagIndex + codeTagEnd.length
      val codeText = message.substring(startOfCode, closeTagIndex);

      appendableMessage.append(codeTagStart)
      if (!codeText.startsWith("<span")) {
        appendableMessage.append(JSTooltipWithHtmlHighlighter.highlightWithLexer(project, codeText, wrapWithCodeTag = false))
      } else {
        appendableMessage.append(codeText)
      }
      appendableMessage.append(codeTagEnd)

      openTagIndex = message.indexOf(codeTagStart, currentIndex)
    }

    // Appends the tail after the last closing tag, or the whole message when it has no code tag.
    appendableMessage.append(message, currentIndex, message.length)

    return appendableMessage.toString()
  }

  class NameOfElement(val name: String, val element: PsiElement)
  class TextWithAttributes(val text: String, val textAttributesKey: TextAttributesKey)
}
