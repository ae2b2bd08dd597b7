/*
 * Supplies JavaScript documentation through the parent provider, using a
 * JavaScriptQuickNavigateBuilder unless another builder is passed in.
 */
package com.intellij.lang.javascript.documentation;

import org.jetbrains.annotations.NotNull;

public class JavaScriptDocumentationProvider extends JSDocumentationProvider {
  public JavaScriptDocumentationProvider() {
    this(new JavaScriptQuickNavigateBuilder());
  }

  public JavaScriptDocumentationProvider(@NotNull JSQuickNavigateBuilder quickNavigateBuilder) {
    super(quickNavigateBuilder);
  }
}
