/*
 * Keyword hooks for JavaScript completion: process accepts every context, "let" is the only
 * specific keyword, and no expression-context keywords are added.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.psi.PsiElement;

public class JSCompletionKeywordsContributor {
  public boolean process(KeywordCompletionConsumer consumer, PsiElement context) {
    return true;
  }

  public void appendSpecificKeywords(KeywordCompletionConsumer consumer) {
    consumer.consume(3, true, "let");
  }

  public void appendExpressionContextKeywords(KeywordCompletionConsumer consumer) {
  }
}
