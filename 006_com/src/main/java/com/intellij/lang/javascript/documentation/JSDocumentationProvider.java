package com.intellij.lang.javascript.documentation;

import org.jetbrains.annotations.NotNull;

/**
 * Documentation of JavaScript elements; the quick navigation text (the one-line info on hover) comes from its builder.
 */
public class JSDocumentationProvider {
  /** The spelling of the return tag last chosen in completion ("return" or "returns"), used for tags written later. */
  private static volatile String ourReturnTag = "return";

  private final @NotNull JSQuickNavigateBuilder myQuickNavigateBuilder;

  public JSDocumentationProvider() {
    this(new JSQuickNavigateBuilder());
  }

  public JSDocumentationProvider(@NotNull JSQuickNavigateBuilder quickNavigateBuilder) {
    myQuickNavigateBuilder = quickNavigateBuilder;
  }

  public @NotNull JSQuickNavigateBuilder getQuickNavigateBuilder() {
    return myQuickNavigateBuilder;
  }

  public static void setReturnTag(@NotNull String returnTag) {
    ourReturnTag = returnTag;
  }
}
