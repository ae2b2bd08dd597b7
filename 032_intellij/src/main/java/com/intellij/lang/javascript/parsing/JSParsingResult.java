package com.intellij.lang.javascript.parsing;

/**
 * What parsing a construct such as a parameter list came to: whether errors were reported in it.
 */
public final class JSParsingResult {
  private final boolean myHasErrors;

  public JSParsingResult(boolean hasErrors) {
    myHasErrors = hasErrors;
  }

  public boolean hasErrors() {
    return myHasErrors;
  }
}
