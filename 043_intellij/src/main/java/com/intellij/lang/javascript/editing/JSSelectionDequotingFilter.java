/*
 * Decides whether typing a quote or brace over a selection should skip replacing it. It returns
 * true only when the selection starts with `{` or `[`, the element just before the caret has a
 * JavaScript-kind parent, and that element is not inside a reference or indexed property access
 * expression.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.SelectionQuotingTypedHandler;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSSelectionDequotingFilter extends SelectionQuotingTypedHandler.DequotingFilter {
  public boolean skipReplacementQuotesOrBraces(@NotNull final PsiFile file, @NotNull final Editor editor, @NotNull String selectedText, final char c) {
    if (selectedText.startsWith("{") || selectedText.startsWith("[")) {
      int offset = editor.getCaretModel().getOffset();
      // Looks at the character before the caret, clamped to offset 0 at the start of the file.
      PsiElement element = file.findElementAt(offset>0 ? offset-1 : 0);
      if (element!=null &&element.getParent().getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) {
        if (PsiTreeUtil.getParentOfType(element, new Class[] {JSReferenceExpression.class, JSIndexedPropertyAccessExpression.class})!=null) {
          return false;
        }
        return true;
      }
    }
    return false;
  }
}
