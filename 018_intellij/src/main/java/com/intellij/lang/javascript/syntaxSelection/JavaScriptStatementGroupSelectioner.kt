/*
 * Proposes a selection of whole lines inside the braces of a JavaScript block statement or an
 * ActionScript class. select finds the opening and closing brace tokens among the node's direct
 * children and returns nothing if either one is absent. It then scans the editor text for line
 * breaks after the opening brace and before the closing brace.
 */
package com.intellij.lang.javascript.syntaxSelection

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase
import com.intellij.lang.actionscript.BasicActionScriptElementTypes
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.util.SmartList
import com.intellij.util.text.CharArrayUtil

class JavaScriptStatementGroupSelectioner : ExtendWordSelectionHandlerBase() {
  public override fun canSelect(e: PsiElement): Boolean {
    val node = e.node ?: return false
    val elType = node.elementType
    return elType === JSElementTypes.BLOCK_STATEMENT || elType === BasicActionScriptElementTypes.ACTIONSCRIPT_CLASS
  }

  public override fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange> {
    val lbrace = e.node.findChildByType(JSTokenTypes.LBRACE) ?: return emptyList<TextRange>()
    val rbrace = e.node.findChildByType(JSTokenTypes.RBRACE) ?: return emptyList<TextRange>()
    // Select the whole lines between the line of the opening brace and the line of the closing brace
    var start = CharArrayUtil.shiftForwardUntil(editorText, lbrace.textRange.endOffset, "\n")
    // Skipping every consecutive newline moves the start past the brace's own line and past any
    // blank lines that follow it.
    start = CharArrayUtil.shiftForward(editorText, start, "\n")
    val end = CharArrayUtil.shiftBackwardUntil(editorText, rbrace.textRange.startOffset, "\n")
    // When both braces sit on the same line, end does not pass start, so no range is offered.
    if (end > start) {
      return SmartList(TextRange(start, end + 1))
    }
    return emptyList<TextRange>()
  }
}
