// Stand-in for the host: an input validator that also tells why the input is refused.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

public interface InputValidatorEx extends InputValidator {
  /** The problem of the input, or null when it is valid. */
  @Nullable
  String getErrorText(String inputString);
}
