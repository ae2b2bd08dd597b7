// Stand-in for the host: walks the tokens of a delimited list, giving each token's offsets.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public abstract class DelimitedListProcessor {
  private final String myDelimiters;

  public DelimitedListProcessor(@NotNull String delimiters) {
    myDelimiters = delimiters;
  }

  public void processText(@NotNull String text) {
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || myDelimiters.indexOf(text.charAt(i)) >= 0) {
        if (i > start) processToken(start, i, false);
        start = i + 1;
      }
    }
  }

  protected abstract void processToken(int start, int end, boolean delimitersOnly);
}
