// Stand-in for the host: collects the problems an inspection finds on DOM elements.
package com.intellij.util.xml.highlighting;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DomElementAnnotationHolder {
  @NotNull DomElementProblemDescriptor createProblem(@NotNull DomElement domElement, @NotNull HighlightSeverity severity,
                                                     @Nullable String message, LocalQuickFix @NotNull ... fixes);
}
