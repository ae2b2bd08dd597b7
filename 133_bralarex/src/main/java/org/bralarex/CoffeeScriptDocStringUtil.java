package org.bralarex;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** Reads the value of a CoffeeScript block string (heredoc). */
public final class CoffeeScriptDocStringUtil {
  private CoffeeScriptDocStringUtil() {
  }

  /**
   * The ranges of the block string's value within its text, one per line: the quotes are left out,
   * as are a blank first line after the opening quotes, a blank last line before the closing ones,
   * and the indentation the lines after the first share. Every range but the last keeps its line
   * break, so the pieces joined give the value. E.g. "\"\"\"\n  a\n    b\n  \"\"\"" gives 6..8 ("a\n")
   * and 10..13 ("  b").
   */
  public static @NotNull List<TextRange> getDocStringValue(@NotNull String text) {
    final int quote = text.startsWith("\"\"\"") || text.startsWith("'''") ? 3 : text.startsWith("\"") || text.startsWith("'") ? 1 : 0;
    final int start = quote;
    int end = text.length();
    if (end - quote >= start && text.endsWith(text.substring(0, quote))) {
      end -= quote;
    }

    // The first line's own indentation follows the quotes and is not the block's.
    int indent = Integer.MAX_VALUE;
    for (int lineStart = text.indexOf('\n', start) + 1; lineStart > 0 && lineStart < end; lineStart = text.indexOf('\n', lineStart) + 1) {
      final int contentStart = skipSpaces(text, lineStart, end);
      if (contentStart < end && text.charAt(contentStart) != '\n') {
        indent = Math.min(indent, contentStart - lineStart);
      }
    }

    int from = start;
    final int firstBreak = text.indexOf('\n', start);
    if (firstBreak >= 0 && firstBreak < end && skipSpaces(text, start, end) == firstBreak) {
      from = firstBreak + 1;
    }
    int to = end;
    final int lastBreak = text.lastIndexOf('\n', end - 1);
    if (lastBreak >= from && skipSpaces(text, lastBreak + 1, end) == end) {
      to = lastBreak;
    }

    final List<TextRange> ranges = new ArrayList<>();
    for (int lineStart = from; lineStart < to; ) {
      final int lineBreak = text.indexOf('\n', lineStart);
      final int lineEnd = lineBreak < 0 || lineBreak >= to ? to : lineBreak + 1;
      final int valueStart = lineStart == start ? lineStart : lineStart + Math.min(skipSpaces(text, lineStart, lineEnd) - lineStart, indent);
      if (valueStart < lineEnd) {
        ranges.add(new TextRange(valueStart, lineEnd));
      }
      lineStart = lineEnd;
    }
    return ranges;
  }

  private static int skipSpaces(@NotNull String text, int offset, int end) {
    while (offset < end && (text.charAt(offset) == ' ' || text.charAt(offset) == '\t')) {
      offset++;
    }
    return offset;
  }
}
