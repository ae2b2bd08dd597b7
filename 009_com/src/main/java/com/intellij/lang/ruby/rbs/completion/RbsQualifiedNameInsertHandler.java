package com.intellij.lang.ruby.rbs.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

/**
 * Inserts a qualified name as its lookup string, the absolute name ("::A::B"), and commits it.
 */
final class RbsQualifiedNameInsertHandler implements InsertHandler<LookupElement> {
  static final RbsQualifiedNameInsertHandler INSTANCE = new RbsQualifiedNameInsertHandler();

  private RbsQualifiedNameInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    context.commitDocument();
  }
}
