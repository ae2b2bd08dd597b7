package com.intellij.lang.javascript.flow;

import org.jetbrains.annotations.NotNull;

/** Links in tooltips that lead to a position of a file, given by its path, line and offset, in the form the Flow errors parser writes. */
public final class LogicalNavigationLinkHandler {
  public static final String PREFIX = "#navigation_logical/";

  private LogicalNavigationLinkHandler() {
  }

  @NotNull
  public static String buildUri(@NotNull String path, int line, int offset) {
    return PREFIX + path + ":" + line + ":" + offset;
  }
}
