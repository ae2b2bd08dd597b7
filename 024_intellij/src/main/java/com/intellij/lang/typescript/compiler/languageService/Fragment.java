package com.intellij.lang.typescript.compiler.languageService;

import org.jetbrains.annotations.NotNull;

/** One piece of a parsed diagnostic message. */
public final class Fragment {
  @NotNull private final String myText;

  public Fragment(@NotNull String text) {
    myText = text;
  }

  @NotNull
  public String getText() {
    return myText;
  }
}
