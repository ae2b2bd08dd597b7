// Stand-in for the host: a reader over a char sequence.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

import java.io.Reader;

public class CharSequenceReader extends Reader {
  private final CharSequence myText;
  private int myPos;

  public CharSequenceReader(@NotNull CharSequence text) {
    myText = text;
  }

  @Override
  public int read(char @NotNull [] buffer, int offset, int length) {
    if (myPos >= myText.length()) return -1;
    int count = Math.min(length, myText.length() - myPos);
    for (int i = 0; i < count; i++) buffer[offset + i] = myText.charAt(myPos + i);
    myPos += count;
    return count;
  }

  @Override
  public void close() {
  }
}
