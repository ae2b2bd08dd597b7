// Stand-in for the host: the severities known to a project (here only the built-in ones).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeverityRegistrar {
  private static final SeverityRegistrar INSTANCE = new SeverityRegistrar();

  public static @NotNull SeverityRegistrar getSeverityRegistrar(@Nullable Project project) {
    return INSTANCE;
  }

  /** No severity has attributes of its own here. */
  public @Nullable com.intellij.openapi.editor.markup.TextAttributes getTextAttributesBySeverity(@NotNull com.intellij.lang.annotation.HighlightSeverity severity) {
    return null;
  }

  public @NotNull HighlightInfoType.HighlightInfoTypeImpl getHighlightInfoTypeBySeverity(@NotNull com.intellij.lang.annotation.HighlightSeverity severity) {
    return new HighlightInfoType.HighlightInfoTypeImpl(severity);
  }
}
