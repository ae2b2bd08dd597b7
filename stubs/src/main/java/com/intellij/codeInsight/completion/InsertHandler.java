// Stand-in for the host: changes the text after a completion item is chosen.
package com.intellij.codeInsight.completion;

public interface InsertHandler<T> {

  /** Changes the text once the item is chosen. */
  void handleInsert(@org.jetbrains.annotations.NotNull InsertionContext context, @org.jetbrains.annotations.NotNull T item);
}
