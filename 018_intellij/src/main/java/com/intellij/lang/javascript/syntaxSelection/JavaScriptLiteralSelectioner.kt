/*
 * Offers a selection-extension step for JavaScript string literals and array or object literals.
 * canSelect accepts these element types, and select then proposes the range that lies just inside
 * the first and last characters of the element's text.
 */
package com.intellij.lang.javascript.syntaxSelection

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.intellij.util.SmartList

class JavaScriptLiteralSelectioner : ExtendWordSelectionHandlerBase() {
  public override fun canSelect(e: PsiElement): Boolean {
    val ttype = e.elementType
    return ttype === JSTokenTypes.STRING_LITERAL ||
           ttype === JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL ||
           ttype === JSElementTypes.ARRAY_LITERAL_EXPRESSION ||
           ttype === JSElementTypes.OBJECT_LITERAL_EXPRESSION
  }

  public override fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange> {
    val range = e.textRange
    // Selects the contents without the surrounding quotes or brackets
    if (range.length > 2 && (e.parent.elementType !== JSElementTypes.LITERAL_EXPRESSION || StringUtil.isQuotedString(e.text))) {
      // For an element spanning offsets 10 to 17, this gives 11 to 16. Text of length 2 or less,
      // such as "" or [], yields no range.
      return SmartList(TextRange(range.startOffset + 1, range.endOffset - 1))
    }
    return emptyList<TextRange>()
  }
}
