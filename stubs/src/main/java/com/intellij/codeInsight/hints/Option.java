// Stand-in for the host: one switch of a language's parameter name hints, shown in the hints settings.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

public class Option {
  private final String myId;
  private final String myName;
  private final boolean myDefaultValue;

  public Option(@NotNull String id, @NotNull String name, boolean defaultValue) {
    myId = id;
    myName = name;
    myDefaultValue = defaultValue;
  }
}
