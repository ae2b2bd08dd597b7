/*
 * Base for keyword completion insert handlers. handleInsert finds the PSI element at the start of
 * the inserted keyword and passes it to the subclass's applyAndCreateTemplate, which edits the
 * text and may return a live template. When a template comes back it is started in the editor and
 * the typed completion character is dropped. The static helpers let subclasses inspect the tokens
 * after the keyword and add a separating space, committing the document so later PSI lookups see
 * it.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSEmptyStatement;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSKeywordInsertHandlerBase implements InsertHandler<LookupElement> {
  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    PsiFile file = context.getFile();
    PsiElement at = file.findElementAt(context.getStartOffset());
    // Subclass edits happen here, before the template starts, so the template is laid out over the
    // already-modified text.
    Template template = applyAndCreateTemplate(context, file, at);
    if (template != null) {
      TemplateManager.getInstance(context.getProject()).startTemplate(context.getEditor(), template);
      // The template takes over the caret, so the typed completion character would otherwise land
      // in the wrong place.
      context.setAddCompletionChar(false);
    }
  }

  @Nullable
  protected abstract Template applyAndCreateTemplate(InsertionContext context,
                                                     PsiFile file, PsiElement at);

  @Contract("null -> false")
  protected static boolean isFollowedByIdentifierOrReferenceName(@Nullable PsiElement at) {
    PsiElement element = PsiTreeUtil.skipWhitespacesAndCommentsForward(at);
    if (element == null) {
      return false;
    }
    IElementType elementType = element.getNode().getElementType();
    if (elementType != JSTokenTypes.IDENTIFIER && elementType != JSElementTypes.REFERENCE_EXPRESSION) {
      return false;
    }
    PsiElement nextSibling = element.getNextSibling();

    // A plain name with no following parameter list counts as an identifier at once.
    if (!(nextSibling instanceof JSParameterList)) return true;

    PsiElement afterInvocation = nextSibling.getNextSibling();
    // A parameter list followed by an error element, whose parent is followed by an empty
    // statement, is read as an unfinished statement, not a real follow-up name.
    if (afterInvocation instanceof PsiErrorElement &&
        afterInvocation.getParent().getNextSibling() instanceof JSEmptyStatement) return false;

    return true;
  }

  protected static void insertWhitespaceIfNeeded(@NotNull PsiElement at, @NotNull InsertionContext context) {
    PsiElement nextSibling = at.getNextSibling();
    // A space is added when nothing follows the element or the next sibling is not a whitespace
    // token; existing whitespace is left alone.
    if (nextSibling == null || nextSibling.getNode().getElementType() != JSTokenTypes.WHITE_SPACE) {
      insertWhitespace(context);
    }
  }

  protected static void insertWhitespace(@NotNull InsertionContext context) {
    EditorModificationUtil.insertStringAtCaret(context.getEditor(), " ");
    // Committing syncs the PSI with the new space, so callers that query the tree afterwards see
    // the updated offsets.
    PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
  }

  protected static boolean isKeywordWithIdentifierAppended(@Nullable PsiElement at, @NotNull String identifierText) {
    if (at == null) return false;
    if (at.getNode().getElementType() != JSTokenTypes.IDENTIFIER) return false;
    // Prefix match: for identifierText "return", an IDENTIFIER token "returnx" gives true, and
    // "retur" gives false.
    return at.getText().startsWith(identifierText);
  }
}
