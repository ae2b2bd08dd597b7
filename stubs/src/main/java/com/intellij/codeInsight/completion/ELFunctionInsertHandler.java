// Stand-in for the host: adds the parentheses of a completed EL function.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public class ELFunctionInsertHandler implements InsertHandler<LookupElement> {

  /** Adds nothing in this host. */
  @Override
  public void handleInsert(@org.jetbrains.annotations.NotNull InsertionContext context, @org.jetbrains.annotations.NotNull LookupElement item) {
  }
}
