// Stand-in for the host: the XML support's message bundle of parser errors (answers the key).
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.NotNull;

public final class XmlErrorMessages {
  private XmlErrorMessages() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
