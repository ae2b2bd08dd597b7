/*
 * Inserts a JavaScript lookup item and can afterwards prefix it with its package or rewrite it
 * into bracket indexer form. Items whose object is not a PSI element get only the base insertion.
 * Qualification is switched on through setForceQualify before insertion, and the package is worked
 * out before the base insert changes the document. The optional post handler runs last on both
 * paths.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

public class JSLookupElementInsertHandler extends JSInsertHandler {
  /**
   * When true, the inserted name is turned into an indexer such as `[foo]` after insertion.
   */
  private final boolean myInsertAsIndexer;
  private boolean myForceQualify = false;

  private final Runnable myPostHandler;

  public JSLookupElementInsertHandler(boolean insertAsIndexer) {
    this(insertAsIndexer, null);
  }

  public JSLookupElementInsertHandler(boolean insertAsIndexer, Runnable postHandler) {
    myInsertAsIndexer = insertAsIndexer;
    myPostHandler = postHandler;
  }

  @Override
  public void handleInsert(final InsertionContext context, final LookupElement item) {
    final Object object = item.getObject();
    // Without a PSI element there is no qualified name or token to rewrite, but the post handler
    // still runs.
    if (!(object instanceof PsiElement)) {
      super.handleInsert(context, item);
      if (myPostHandler != null) myPostHandler.run();
      return;
    }

    final PsiFile file = context.getFile();
    boolean doQualify = false;
    String packageName = null;

    if (myForceQualify) {
      PsiElement el = (PsiElement)object;

      // Completion may work on a copy of the element; the original is used when one is found, to
      // read the real qualified name.
      final PsiElement exactLookupElement = CompletionUtilCoreImpl.getOriginalElement(el, file);
      if (exactLookupElement != null) el = exactLookupElement;
      final String qName = el instanceof JSPsiElementBase ? ((JSPsiElementBase)el).getQualifiedName() : null;
      if (qName != null) {
        // For `a.b.Foo` the package is `a.b` and the prefix `a.b.` is added later; for `Foo` the
        // package is empty and nothing is added.
        packageName = StringUtil.getPackageName(qName);
        doQualify = !packageName.isEmpty();
      }
    }

    // Committing first makes the PSI match the document before the base insert runs.
    PsiDocumentManager.getInstance(context.getProject()).commitAllDocuments();
    super.handleInsert(context, item);

    if (doQualify) {
      final Editor editor = context.getEditor();
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
      // The reference is looked up one character before the caret, which is the end of the name
      // just inserted.
      final PsiReference ref = file.findReferenceAt(editor.getCaretModel().getOffset() - 1);
      if (ref != null) {
        final TextRange refRange = ref.getRangeInElement();
        final TextRange elementRange = ref.getElement().getTextRange();
        // The reference's start in the file is the element's start plus the reference's offset
        // inside it, and the prefix goes there.
        editor.getDocument().insertString(elementRange.getStartOffset() + refRange.getStartOffset(), packageName + ".");
      }
    }

    if (myInsertAsIndexer) {
      final Editor editor = context.getEditor();
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());
      // The element before the caret is the last token of the inserted text.
      final PsiElement el = file.findElementAt(editor.getCaretModel().getOffset() - 1);
      if (el != null) {
        // An existing `]` means an indexer is already there; then the one character before the `[`
        // is removed, such as the dot at offset 1 in `a.[foo]` whose index starts at offset 3.
        if (el.getNode().getElementType() == JSTokenTypes.RBRACKET) {

          final PsiElement parent = el.getParent();
          if (parent instanceof JSIndexedPropertyAccessExpression) {
            final JSExpression index = ((JSIndexedPropertyAccessExpression)parent).getIndexExpression();
            if (index != null) {
              editor.getDocument().deleteString(
                index.getTextOffset() - 2,
                index.getTextOffset() - 1
              );
            }
          }
        }
        else {
          // turn the preceding character into "[" and close the indexer after the element
          editor.getDocument().replaceString(
            el.getTextOffset() - 1,
            el.getTextOffset(),
            "["
          );

          // The one-character replacement keeps the text length, so the element's end offset still
          // points just after the name; `a.foo` becomes `a[foo]` with the caret after `]`.
          final int offset = el.getTextRange().getEndOffset();
          editor.getDocument().insertString(offset, "]");
          editor.getCaretModel().moveToOffset(offset + 1);
        }
      }

      PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());

      // The base insert runs again on the rewritten text.
      super.handleInsert(context, item);
    }
    // Runs once the item is inserted, after any qualifying or indexer rewriting.
    if (myPostHandler != null) myPostHandler.run();
  }

  /**
   * Affects only inserts made after the call.
   */
  public void setForceQualify(final boolean forceQualify) {
    myForceQualify = forceQualify;
  }
}
