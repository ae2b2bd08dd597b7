/*
 * Static helpers for the text of JavaScript string and numeric literals: swapping quote styles
 * while fixing escapes, escaping text for quoted or template literals, stripping quotes and
 * undoing escapes, and scanning numeric literals from an offset. Unquoting runs through
 * unquoteStringLiteralValue into unquoteString and unescapeStringLiteralValue, which replaces
 * unicode escapes before unescapeSimpleStringChars handles the rest. parseNumericValue returns a
 * NumberParseResult holding the value, the offset just past the consumed text and the normalized
 * literal text, and isNumericValueStart tells beforehand whether a scan at an offset can begin.
 * NUMERIC_MATCHERS maps predicates on literal text to literal kinds.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringUtil {

  private JSStringUtil() {
  }

  public static final char SIMPLE_QUOTE = '\'';
  public static final char DOUBLE_QUOTE = '\"';

  /**
   * The text must be non-empty, since charAt(0) on an empty string throws; a lone quote passes
   * because its first and last character are the same.
   */
  public static boolean isSingleQuoteStringLiteral(PsiElement expression) {
    final String value = expression.getText();
    return value != null && value.charAt(0) == SIMPLE_QUOTE && value.charAt(value.length() - 1) == SIMPLE_QUOTE;
  }

  public static boolean isDoubleQuoteStringLiteral(PsiElement expression) {
    final String value = expression.getText();
    return isDoubleQuotedString(value);
  }

  /**
   * A lone `"` counts as double-quoted, because its first and last character coincide.
   */
  public static boolean isDoubleQuotedString(@Nullable String value) {
    return value != null && value.length() > 0 && value.charAt(0) == DOUBLE_QUOTE && value.charAt(value.length() - 1) == DOUBLE_QUOTE;
  }

  /**
   * Swaps the outer quotes, escapes every unescaped new quote inside and unescapes the escaped old
   * ones; text not starting with a quote comes back unchanged. Example: 'it\'s "x"' becomes "it's
   * \"x\"".
   */
  @NotNull
  public static String changeQuotes(final String jsStringLiteral) {
    char oldQuote;
    char newQuote;
    if (jsStringLiteral.startsWith("'")) {
      oldQuote = SIMPLE_QUOTE;
      newQuote = DOUBLE_QUOTE;
    }
    else if (jsStringLiteral.startsWith("\"")) {
      oldQuote = DOUBLE_QUOTE;
      newQuote = SIMPLE_QUOTE;
    }
    else {
      return jsStringLiteral;
    }

    final StringBuilder stringBuilder = changeQuotesInternal(jsStringLiteral, oldQuote, newQuote, 1, jsStringLiteral.length() - 1);
    // The inner rewrite only shifts the closing quote, which stays the last character, so both
    // ends are overwritten afterwards.
    stringBuilder.setCharAt(0, newQuote);
    stringBuilder.setCharAt(stringBuilder.length() - 1, newQuote);
    return stringBuilder.toString();
  }

  @NotNull
  public static String changeQuotesInLiteralValue(final String value, final char oldQuote, final char newQuote) {
    return changeQuotesInternal(value, oldQuote, newQuote, 0, value.length()).toString();
  }

  /**
   * Walks source[startIndex, endIndex) while editing a copy; bufferIndex is where source char i
   * currently sits in the copy, and it drifts from i as backslashes are inserted or deleted.
   * Characters outside the range are copied untouched.
   */
  @NotNull
  private static StringBuilder changeQuotesInternal(final String source, final char oldQuote, final char newQuote,
                                            final int startIndex, final int endIndex) {
    final StringBuilder buffer = new StringBuilder(source);

    boolean screened = false;

    int bufferIndex = startIndex;
    for (int i = startIndex; i < endIndex; i++) {
      char c = source.charAt(i);

      // The previous character was an unpaired backslash. An escaped old quote loses its
      // backslash; any other escape pair is kept, so an already escaped new quote is not escaped
      // twice.
      if (screened) {
        if (c == oldQuote) {
          // Deleting the backslash pulls the current char back to bufferIndex - 1, so bufferIndex
          // already points at the next char and is not advanced.
          buffer.deleteCharAt(bufferIndex - 1);
        }
        else {
          bufferIndex++;
        }
        screened = false;
      }
      else {
        if (c == '\\') {
          screened = true;
        }
        else if (c == newQuote) {
          buffer.insert(bufferIndex++, '\\');
        }
        bufferIndex++;
      }
    }

    return buffer;
  }

  /**
   * Turns escape pairs into the characters they stand for: backslash, slash and both quotes map to
   * themselves, a backslash before a newline is dropped as a line continuation, and b f n r t
   * become control characters. Any other escaped char loses its backslash, and a trailing lone
   * backslash is dropped by the break.
   */
  @NotNull
  public static String unescapeSimpleStringChars(@NotNull String chars) {
    int index = 0;
    StringBuilder outChars = new StringBuilder();
    while (index < chars.length()) {
      char c = chars.charAt(index);
      index++;
      if (c != '\\') {
        outChars.append(c);
      } else {
        if (index >= chars.length()) break;
        c = chars.charAt(index);
        index++;
        switch (c) {
          case '\\':
          case '/':
          case '"':
          case '\'': outChars.append(c); break;
          case '\n': break;
          case 'b': outChars.append('\b'); break;
          case 'f': outChars.append('\f'); break;
          case 'n': outChars.append('\n'); break;
          case 'r': outChars.append('\r'); break;
          case 't': outChars.append('\t'); break;
          case 'u':
          // Unicode and hex escapes are kept verbatim, backslash included.
          case 'x': outChars.append('\\').append(c); break;
          default: outChars.append(c); break;
        }
      }
    }
    return outChars.toString();
  }

  /**
   * The text escaped for the inside of the template string {@code place}: backquotes and the {@code ${} that would start an
   * argument are escaped, line breaks stay. With {@code escapeBackslashes} the text is plain (its backslashes are escaped as
   * well, and with {@code escapeWhitespace} tabs, form feeds and carriage returns); without it the text is already escaped
   * source text, whose escaped backquotes stay as they are.
   */
  public static @NotNull String escapeTemplateStringChars(@NotNull String str, boolean escapeBackslashes, boolean escapeWhitespace,
                                                          @NotNull com.intellij.lang.javascript.psi.JSLiteralExpression place) {
    StringBuilder buffer = new StringBuilder(str.length());
    // Plain text goes through escapeSimpleStringChars with a backquote as the quote, newlines left
    // as they are and `${` escaping switched on.
    if (escapeBackslashes) {
      escapeSimpleStringChars(str, '`', false, escapeWhitespace, true, buffer);
      return buffer.toString();
    }
    // Source-text path: a backquote already preceded by a backslash is left alone, and `${`
    // becomes `$\{`. Example: a`b${x} becomes a\`b$\{x}.
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      char prev = i > 0 ? str.charAt(i - 1) : 0;
      if (ch == '`' && prev != '\\' || ch == '{' && prev == '$') {
        buffer.append('\\');
      }
      buffer.append(ch);
    }
    return buffer.toString();
  }

  /**
   * Appends the escaped form of str to the caller's buffer, one character at a time. A backslash
   * is doubled unless u or x follows, so existing unicode and hex escapes survive. The quote char
   * always gets a backslash, and newlines are escaped only with escapeNewlines. Example with quote
   * '"' and escapeNewlines: a"(newline) becomes a\"\n.
   */
  public static void escapeSimpleStringChars(@NotNull String str, final char quote, final boolean escapeNewlines, final boolean escapeWhitespace,
                                             final boolean escapeTemplateStringArg, @NotNull StringBuilder buffer) {
    int idx = 0;
    while (idx < str.length()) {
      final char ch = str.charAt(idx);

      if (ch == '\\') {
        // 0 stands in for "no next char", so a trailing backslash is doubled.
        final char next = idx < str.length() - 1 ? str.charAt(idx + 1) : 0;
        switch (next) {
          case 'u':
          case 'x':
            buffer.append(ch);
            break;
          default:
            buffer.append("\\\\");
        }
      }
      else if (ch == quote) {
        buffer.append("\\").append(ch);
      }
      else if (escapeTemplateStringArg && ch == '{') {
        final char prev = idx > 0 ? str.charAt(idx - 1) : 0;
        if (prev == '$') {
          buffer.append("\\").append(ch);
        }
        else {
          buffer.append(ch);
        }
      }
      else if (escapeWhitespace && ch == '\b') {
        buffer.append("\\b");
      }
      else if (escapeWhitespace && ch == '\t') {
        buffer.append("\\t");
      }
      else if (escapeWhitespace && ch == '\f') {
        buffer.append("\\f");
      }
      else if (escapeWhitespace && ch == '\r') {
        buffer.append("\\r");
      }
      else if (escapeNewlines && ch == '\n') {
        buffer.append("\\n");
      }
      else {
        buffer.append(ch);
      }

      idx++;
    }

  }

  /**
   * Unquotes and unescapes a string literal taking into account its possible escaping
   */
  @NotNull
  @Contract(pure = true)
  public static String unquoteAndUnescapeStringLiteralValue(@NotNull String quotedString) {
    return unquoteStringLiteralValue(quotedString, true);
  }

  /**
   * Unquotes and unescapes a given string
   * <br>
   * "a\\\"b" -> a\"b
   */
  @NotNull
  @Contract(pure = true)
  public static String unquoteAndUnescapeString(@NotNull String s) {
    return unquoteString(s, true);
  }

  @NotNull
  @Contract(pure = true)
  private static String unquoteString(@NotNull String s, boolean unescape) {
    // Quoted text loses its first and last character and, with unescape, all escapes; unquoted
    // text only gets unicode escapes replaced.
    if (StringUtil.isQuotedString(s)) {
      final String unquotedString = s.substring(1, s.length() - 1);
      return unescape ? unescapeStringLiteralValue(unquotedString) : unquotedString;
    }
    else {
      return unescape ? StringUtil.replaceUnicodeEscapeSequences(s) : s;
    }
  }

  /**
   * Unquotes and optionally unescapes a string literal taking into account its possible escaping
   *
   * @param unescape     indicates whether to unescape extracted content of a string literal or not
   * @return unquoted and optionally unescaped value of that string literal
   */
  /** The string literal's value without its quotes, not unescaped. */
  @NotNull
  @Contract(pure = true)
  public static String unquoteStringLiteralValue(@NotNull String quotedString) {
    return unquoteStringLiteralValue(quotedString, false);
  }

  @NotNull
  @Contract(pure = true)
  public static String unquoteStringLiteralValue(@NotNull String quotedString, boolean unescape) {
    // Empty text goes to unquoteString. Text that opens with a quote that StringUtil does not
    // treat as closed loses only its leading character, so "abc becomes abc.
    if (StringUtil.isQuotedString(quotedString) || (quotedString.length() <= 0)) {
      return unquoteString(quotedString, unescape);
    } else {
      char firstChar = quotedString.charAt(0);
      if (firstChar == '"' || firstChar == '\'') {
        final String unquotedString = quotedString.substring(1, quotedString.length());
        return unescape ? unescapeStringLiteralValue(unquotedString) : unquotedString;
      } else {
        return unquoteString(quotedString, unescape);
      }
    }
  }

  /** The range of a string or template literal's text inside its quotes; an unclosed literal keeps its end. */
  @NotNull
  @Contract(pure = true)
  public static TextRange getStringLiteralOrTemplateUnquotedRange(@NotNull String text) {
    if (text.isEmpty() || "'\"`".indexOf(text.charAt(0)) < 0) return new TextRange(0, text.length());
    // The length check keeps a lone quote from being both opener and closer: "'" gives (1,1), and
    // "'ab" gives (1,3).
    boolean closed = text.length() > 1 && text.charAt(text.length() - 1) == text.charAt(0);
    return new TextRange(1, closed ? text.length() - 1 : text.length());
  }

  @NotNull
  @Contract(pure = true)
  public static String unescapeStringLiteralValue(@NotNull String value) {
    // Unicode escapes are replaced first, then the simple escapes.
    return unescapeSimpleStringChars(StringUtil.replaceUnicodeEscapeSequences(value));
  }

  public static double parseNumericValue(@NotNull String value) throws NumberFormatException {
    return parseNumericValue(value, 0, false).getValue();
  }

  /**
   * Scans one numeric literal starting at startOffset and stops at the first character that cannot
   * continue it, so trailing text is allowed. It takes an optional '-' (or '+' with allowPlus),
   * then 0x, 0b or 0o integers, a leading zero, or decimal digits with one dot and one exponent;
   * single underscores between digits are skipped and left out of the string value.
   */
  @NotNull
  public static NumberParseResult parseNumericValue(@NotNull String value, int startOffset, boolean allowPlus) throws NumberFormatException {
    int offset = startOffset;
    int totalLength = value.length();

    if (totalLength == 0) {
      throw new NumberFormatException("Value cannot be empty");
    } else if (offset >= totalLength) {
      throw new NumberFormatException("Offset " + offset + " cannot be greater than string length " + totalLength);
    }

    final char sign = value.charAt(offset);
    // A sign must be followed by a character, or the next charAt throws; isNumericValueStart
    // checks this beforehand.
    boolean signed = sign == '-' || allowPlus && sign == '+';

    if (signed) {
      offset++;
    }

    char ch0 = value.charAt(offset);

    if (Character.isDigit(ch0) || ch0 == '.') {
      char ch = ch0;

      final StringBuilder builder = new StringBuilder();

      if (signed) {
        builder.append(sign);
      }

      if (ch == '0') {
        offset += 1;

        if (offset < totalLength) {
          ch = value.charAt(offset);

          if (ch != '.') {
            Function<Character, Boolean> allowedCharFilter;
            int radix;

            final char litCh = ch;
            final boolean readStringOnly;

            switch (ch) {
              case 'x':
              case 'X':
                allowedCharFilter = StringUtil::isHexDigit;
                radix = 16;
                readStringOnly = true;
                break;
              case 'b':
              case 'B':
                allowedCharFilter = ((Character chF) -> (chF == '0') || (chF == '1'));
                radix = 2;
                readStringOnly = true;
                break;
              case 'o':
              case 'O':
                allowedCharFilter = StringUtil::isOctalDigit;
                radix = 8;
                readStringOnly = true;
                break;
              default:
                allowedCharFilter = null;
                radix = 2;
                readStringOnly = false;
                break;
            }

            // A zero followed by anything other than a dot or a radix letter ends the number at
            // the zero: "012" gives 0, offset 1, text "0".
            if (!readStringOnly) {
              return new NumberParseResult(0, offset, "0");
            }

            offset += 1;

            if (offset < totalLength) {
              ch = value.charAt(offset);

              // Example "0x1_F": '1' is read, '_' is skipped, 'F' is read, giving value 31, offset
              // 5 and text "0x1F".
              while (allowedCharFilter.fun(ch)) {
                offset += 1;

                builder.append(ch);

                if (offset >= totalLength) {
                  break;
                } else {
                  ch = value.charAt(offset);
                  if (ch == '_') {
                    offset += 1;
                    if (offset >= totalLength) {
                      break;
                    }
                    else {
                      ch = value.charAt(offset);
                    }
                  }
                }
              }
            }

            final String s = builder.toString();
            // With no digits after the prefix, as in "0x", s is empty and Long.parseLong throws
            // NumberFormatException.
            return new NumberParseResult(Long.parseLong(s, radix), offset, "0" + litCh + s);
          } else {
            builder.append("0");
          }
        } else {
          return new NumberParseResult(0, offset, "0");
        }
      }

      // A dot must be followed by a character, so "0." and "." at the end of the text throw.
      if (ch == '.') {
        offset++;

        if (offset >= totalLength) {
          throw new NumberFormatException("Invalid numeric value " + value);
        }

        builder.append(ch);
        ch = value.charAt(offset);
      }

      // True when the literal began with a dot, so a second dot then ends the number.
      boolean hadDot = builder.indexOf(".") >= 0;
      boolean hadExp = false;

      while (Character.isDigit(ch)) {
        offset += 1;

        builder.append(ch);

        if (offset >= totalLength) {
          break;
        }

        ch = value.charAt(offset);

        if (ch == '_') {
          offset += 1;
          if (offset >= totalLength) {
            break;
          }
          else {
            ch = value.charAt(offset);
          }
        }

        // After the first dot, or at any char other than a dot, only an exponent can continue the
        // number; the loop condition ends it otherwise. The first dot is consumed further below,
        // and it sets hadDot.
        if (hadDot || ch != '.') {
          if ((!hadExp) && (ch == 'e' || ch == 'E')) {
            final int originalOffset = offset;
            offset += 1;

            // An 'e' or 'E' without a following sign and digit is not part of the number: the
            // result stops before it, with the offset left at the 'e'.
            if (offset >= totalLength) {
              final String s = builder.toString();
              return new NumberParseResult(Double.parseDouble(s), originalOffset, s);
            }

            ch = value.charAt(offset);

            // Once an exponent is read, hadDot blocks later dots and hadExp blocks a second
            // exponent.
            hadDot = true;
            hadExp = true;

            Character signChar = null;

            if (ch == '+' || ch == '-') {
              offset += 1;

              signChar = ch;

              if (offset >= totalLength) {
                break;
              }

              ch = value.charAt(offset);
            }

            if (Character.isDigit(ch)) {
              builder.append("e");
              if (signChar != null) {
                builder.append(signChar);
              }
            } else {
              final String s = builder.toString();
              return new NumberParseResult(Double.parseDouble(s), originalOffset, s);
            }
          }

          continue;
        }

        offset += 1;

        builder.append(ch);

        if (offset >= totalLength) {
          break;
        }

        ch = value.charAt(offset);
        hadDot = true;
      }

      // Example "1_000.5e-3x": the result has text "1000.5e-3", value 1.0005 and offset 10, which
      // points at 'x'.
      final String s = builder.toString();
      return new NumberParseResult(Double.parseDouble(s), offset, s);
    } else {
      throw new NumberFormatException("Invalid numeric value " + value);
    }
  }

  public static boolean isNumericValueStart(@NotNull String value, boolean allowPlus) {
    return isNumericValueStart(value, allowPlus, 0);
  }

  /**
   * True when, after an optional sign, a digit follows or a dot then a digit: "-.5" and "7" pass,
   * while "-" and "." fail. An offset at or past the end gives false.
   */
  public static boolean isNumericValueStart(@NotNull String value, boolean allowPlus, int offset) {
    int length = value.length();

    if (length <= offset) {
      return false;
    }

    int shift = offset;

    char ch0 = value.charAt(shift);

    if (ch0 == '-' || (allowPlus && ch0 == '+')) {
      if (length < shift + 2) {
        return false;
      }
      else {
        ch0 = value.charAt(shift + 1);
        shift = shift + 1;
      }
    }

    if (Character.isDigit(ch0)) {
      return true;
    } else if (length > shift + 1) {
      char ch1 = value.charAt(shift + 1);

      return ((ch0 == '.') && Character.isDigit(ch1));
    } else {
      return false;
    }
  }

  /**
   * Result of parseNumericValue: the value (radix literals are converted from a long), the offset
   * just past the consumed text, and the literal text with underscores removed.
   */
  public static class NumberParseResult {
    private final double value;
    private final int newOffset;
    private final String stringValue;

    public NumberParseResult(double value, int newOffset, String stringValue) {
      this.value = value;
      this.newOffset = newOffset;
      this.stringValue = stringValue;
    }

    public double getValue() {
      return value;
    }

    public int getNewOffset() {
      return newOffset;
    }

    public String getStringValue() {
      return stringValue;
    }
  }

  /**
   * Used for the radix prefixes; allowE is true only for hex, where e and E are digits.
   */
  private static boolean numberMatchesByPrefix(String s, String prefix1, String prefix2, boolean allowE) {
    // only integers allowed
    if (StringUtil.containsChar(s, '.')) {
      return false;
    }

    if (!allowE && (StringUtil.containsChar(s, 'e') || StringUtil.containsChar(s, 'E'))) {
      return false;
    }

    return StringUtil.startsWith(s, prefix1) || StringUtil.startsWith(s, prefix2);
  }

  /**
   * A LinkedHashMap keeps the entries in the order put. The predicates overlap ("0x1F" satisfies
   * both HEX and OBSOLETE_OCT, and "0" satisfies both DEC entries), while text with a dot or
   * exponent, such as "1.5" or "0.5", matches none of them.
   */
  public static final Map<Condition<String>, JSLiteralExpressionKind> NUMERIC_MATCHERS;

  static {
    NUMERIC_MATCHERS = ContainerUtil.newLinkedHashMap();
    NUMERIC_MATCHERS.put(s -> "0".equals(s), JSLiteralExpressionKind.DEC);
    NUMERIC_MATCHERS.put(s -> "0n".equals(s), JSLiteralExpressionKind.DEC_BIGINT);
    NUMERIC_MATCHERS.put(s -> numberMatchesByPrefix(s, "0x", "0X", true), JSLiteralExpressionKind.HEX);
    NUMERIC_MATCHERS.put(s -> numberMatchesByPrefix(s, "0b", "0B", false), JSLiteralExpressionKind.BIN);
    NUMERIC_MATCHERS.put(s -> numberMatchesByPrefix(s, "0o", "0O", false), JSLiteralExpressionKind.OCT);
    // A leading zero followed by any character but a dot, for example "017".
    NUMERIC_MATCHERS.put(s -> s.length() > 1 && s.charAt(0) == '0' && s.charAt(1) != '.', JSLiteralExpressionKind.OBSOLETE_OCT);
    NUMERIC_MATCHERS.put(s -> !StringUtil.containsAnyChar(s, ".eE"), JSLiteralExpressionKind.DEC);
  }


  /** A qualified-name component that holds a dot, quoted so the dot does not split it. */
  @NotNull
  public static String wrapQualifiedNameComponent(@NotNull String component) {
    return component.indexOf('.') >= 0 ? '"' + component + '"' : component;
  }

  /** A component as {@link #wrapQualifiedNameComponent} wrote it, without the quotes. */
  @NotNull
  public static String unwrapQualifiedNameComponent(@NotNull String component) {
    // The length check leaves a lone `"` unchanged.
    return component.length() >= 2 && component.charAt(0) == '"' && component.charAt(component.length() - 1) == '"'
           ? component.substring(1, component.length() - 1) : component;
  }
}
