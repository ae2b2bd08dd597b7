// Stand-in for the host: the result of checking settings: OK or an error message.
package com.intellij.facet.ui;

import org.jetbrains.annotations.Nullable;

public class ValidationResult {
  public static final ValidationResult OK = new ValidationResult(null);
  private final String myErrorMessage;

  public ValidationResult(@Nullable String errorMessage) {
    myErrorMessage = errorMessage;
  }

  public boolean isOk() {
    return myErrorMessage == null;
  }

  public @Nullable String getErrorMessage() {
    return myErrorMessage;
  }
}
