/*
 * Tells the grammar checker which JavaScript text to check and which markup to strip. JSDoc
 * comments become DOCUMENTATION text, with delimiters and leading asterisks removed and tags
 * treated as unknown. Plain block and line comments become COMMENTS, with similar comments nearby
 * joined into one text. String and template literals become LITERALS, with interpolated parts
 * marked unknown. Other elements give null.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.grazie.text.TextContent
import com.intellij.grazie.text.TextContent.TextDomain
import com.intellij.grazie.text.TextContent.TextDomain.COMMENTS
import com.intellij.grazie.text.TextContent.TextDomain.DOCUMENTATION
import com.intellij.grazie.text.TextContent.TextDomain.LITERALS
import com.intellij.grazie.text.TextContentBuilder
import com.intellij.grazie.text.TextExtractor
import com.intellij.grazie.utils.getNotSoDistantSimilarSiblings
import com.intellij.lang.javascript.JSDocTokenTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.elementType
import com.intellij.psi.xml.XmlText

class JsTextExtractor : TextExtractor() {
  /**
   * Token types for the JSDoc start, leading asterisk and end, removed so only the prose is
   * checked.
   */
  private val docMarkup = setOf(JSDocTokenTypes.DOC_COMMENT_START, JSDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK,
                                JSDocTokenTypes.DOC_COMMENT_END)

  /**
   * Strips leading and trailing spaces and tabs on each line so comment indentation never reaches
   * the checker.
   */
  private val commentBuilder = TextContentBuilder.FromPsi.removingIndents(" \t").removingLineSuffixes(" \t")

  override fun buildTextContent(element: PsiElement, allowedDomains: Set<TextDomain>): TextContent? {
    if (element is JSDocComment) {
      return commentBuilder
        .excluding { it.node.elementType in docMarkup }
        .withUnknown { it is JSDocTag }
        .build(element, DOCUMENTATION)
    }
    else if (element is PsiComment) {
      // Nearby comments of the same PSI class are each built, then joined with newlines, so a
      // sentence spread over several comment lines is checked as one text.
      if (element.elementType === JSTokenTypes.C_STYLE_COMMENT || element.elementType === JSTokenTypes.END_OF_LINE_COMMENT) {
        return TextContent.joinWithWhitespace(
          '\n',
          element.getNotSoDistantSimilarSiblings { it::class === element::class }.mapNotNull {
            commentBuilder.build(it, COMMENTS)
          })
      }
      else {
        return commentBuilder.build(element, COMMENTS)
      }
    }
    else if (element is JSLiteralExpression) {
      return TextContentBuilder.FromPsi
        .withUnknown { it.isUnknownContent }
        .excluding { it.node.elementType == JSTokenTypes.BACKQUOTE}
        .build(element, LITERALS)
    }
    else {
      return null
    }
  }

  /**
   * Inside a template expression, leaf tokens other than the backquote and string token types
   * listed here, along with every composite child such as an interpolated expression, count as
   * unknown. Inside a JSX literal, any child other than a nested JSX literal, XML text or
   * whitespace counts as unknown.
   */
  private val PsiElement.isUnknownContent: Boolean
    get()  = if (parent is JSStringTemplateExpression && this is LeafPsiElement)
      elementType !in listOf(JSTokenTypes.BACKQUOTE, JSTokenTypes.STRING_TEMPLATE_PART, JSTokenTypes.STRING_LITERAL, JSTokenTypes.STRING_LITERAL_PART)
    else parent is JSStringTemplateExpression && this !is LeafPsiElement
        || parent is JSXmlLiteralExpression && this !is JSXmlLiteralExpression && this !is XmlText && this !is PsiWhiteSpace
}
