package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;

/** A reference that says how severely it is reported when it does not resolve. */
public interface HighlightSeverityHolder {
  @NotNull
  HighlightSeverity getUnresolvedReferenceSeverity();
}
