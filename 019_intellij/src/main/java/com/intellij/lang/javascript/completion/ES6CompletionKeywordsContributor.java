package com.intellij.lang.javascript.completion;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;

/**
 * The ECMAScript 6 keywords contributor that dialects extend: the ES6 keywords, except right after an "export"
 * keyword, where only what an export can start with is offered (dialects widen that list).
 */
public class ES6CompletionKeywordsContributor extends com.intellij.lang.ecmascript6.completion.ES6CompletionKeywordsContributor {
  @Override
  public boolean process(KeywordCompletionConsumer consumer, PsiElement context) {
    if (isAfterExportKeyword(context)) {
      appendKeywordsAfterExport(consumer);
      return false;
    }
    return super.process(consumer, context);
  }

  /** What may follow "export": default, or a declaration. */
  protected void appendKeywordsAfterExport(KeywordCompletionConsumer consumer) {
    consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "default", "class", "function", "const", "let", "var", "async");
  }

  private static boolean isAfterExportKeyword(PsiElement context) {
    PsiElement leaf = PsiTreeUtil.prevLeaf(context);
    while (leaf instanceof PsiWhiteSpace || leaf instanceof PsiComment) leaf = PsiTreeUtil.prevLeaf(leaf);
    return PsiUtilCore.getElementType(leaf) == JSTokenTypes.EXPORT_KEYWORD;
  }
}
