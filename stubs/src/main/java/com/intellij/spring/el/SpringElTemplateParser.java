// Stand-in for the host: the Spring plug-in's parser of #{...} and ${...} ranges in a template (finds none here).
package com.intellij.spring.el;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public final class SpringElTemplateParser {
  public static @NotNull List<TextRange> parse(@NotNull String text) {
    return Collections.emptyList();
  }
}
