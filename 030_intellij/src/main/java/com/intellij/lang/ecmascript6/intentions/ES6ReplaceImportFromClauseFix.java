/*
 * Quick fix that rewrites the module string in an ES6 import or export declaration's from clause
 * to a given text, keeping the original quote character. The constructor registers the declaration
 * as the target. applyFix gets it back, checks that it is still a valid declaration with a from
 * clause and a string literal, then swaps that literal for a new node built from quote, text and
 * quote. The fix runs inside a write action.
 */
package com.intellij.lang.ecmascript6.intentions;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ES6ReplaceImportFromClauseFix extends FixAndIntentionAction {
  private final String myUnquotedText;

  public ES6ReplaceImportFromClauseFix(@NotNull ES6ImportExportDeclaration importDeclaration, @NotNull String unquotedText) {
    myUnquotedText = unquotedText;

    registerElementRefForFix(importDeclaration, null);
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    // In unit test mode the name leaves out the target text, so tests match it against
    // getActionText("").
    return ApplicationManager.getApplication().isUnitTestMode()
           ? getActionText("")
           : getActionText(StringUtil.wrapWithDoubleQuote(myUnquotedText));
  }

  @Override
  protected void applyFix(Project project, PsiElement psiElement, PsiFile file, Editor editor) {
    // The element may have been invalidated or changed since registration; each failed check
    // silently leaves the code unchanged.
    if (!psiElement.isValid()) return;
    if (!(psiElement instanceof ES6ImportExportDeclaration)) return;
    ES6ImportExportDeclaration importDeclaration = (ES6ImportExportDeclaration)psiElement;

    ES6FromClause clause = importDeclaration.getFromClause();

    if (clause == null) return;

    ASTNode clauseNode = clause.getNode();
    ASTNode idText = clauseNode.findChildByType(JSTokenTypes.STRING_LITERALS);
    if (idText == null) return;

    String quote = getQuote(idText);

    // For example, an original 'a' with text b becomes 'b'.
    ASTNode newValue = JSChangeUtil.createNameIdentifier(project, quote + myUnquotedText + quote, (IElementType)null);
    clauseNode.replaceChild(idText, newValue);
  }

  private static String getQuote(ASTNode idText) {
    String text = idText.getText();
    // The literal's first character is taken as its quote; empty text falls back to a double
    // quote.
    return StringUtil.isEmpty(text) ? "\"" : String.valueOf(text.charAt(0));
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @NotNull
  public static String getActionText(@NotNull String with) {
    // The given text is the message's only argument.
    return JSBundle.message("es6.replace.import.action.name", new Object[] {with});
  }
}
