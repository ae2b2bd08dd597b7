// Stand-in for the host: splits text into lines.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.List;

public final class LineTokenizer {
  private LineTokenizer() {
  }

  /**
   * The lines of the text without their separators (\n, \r\n or \r); with skipLastEmptyLine a text ending in a separator
   * gives no empty last line.
   */
  public static String[] tokenize(char[] chars, boolean includeSeparators, boolean skipLastEmptyLine) {
    List<String> lines = new ArrayList<>();
    int start = 0;
    int i = 0;
    while (i < chars.length) {
      char c = chars[i];
      if (c == '\n' || c == '\r') {
        int end = i;
        i += c == '\r' && i + 1 < chars.length && chars[i + 1] == '\n' ? 2 : 1;
        lines.add(new String(chars, start, (includeSeparators ? i : end) - start));
        start = i;
      }
      else {
        i++;
      }
    }
    if (start < chars.length || !skipLastEmptyLine) {
      lines.add(new String(chars, start, chars.length - start));
    }
    return lines.toArray(new String[0]);
  }
}
