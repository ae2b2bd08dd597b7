package com.intellij.lang.javascript.completion;

/**
 * Fixed words that JavaScript completion offers.
 */
public final class JavaScriptCompletionData {
  /** The literal values a type position takes as words. */
  public static final String[] TYPE_LITERAL_VALUES = {"true", "false", "null"};

  private JavaScriptCompletionData() {
  }
}
