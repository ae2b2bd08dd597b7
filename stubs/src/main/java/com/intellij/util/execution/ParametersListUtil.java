// Stand-in for the host: splits a command-line string into parameters (whitespace-separated, double quotes group).
package com.intellij.util.execution;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
  private ParametersListUtil() {
  }

  public static @NotNull List<String> parse(@NotNull String parameterString) {
    return parse(parameterString, false);
  }

  /** As {@link #parse(String)}; with keepQuotes the double quotes stay in the parameters. */
  public static @NotNull List<String> parse(@NotNull String parameterString, boolean keepQuotes) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < parameterString.length(); i++) {
      char c = parameterString.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
        if (keepQuotes) current.append(c);
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasToken) result.add(current.toString());
        current.setLength(0);
        hasToken = false;
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken) result.add(current.toString());
    return result;
  }

  /**
   * As {@link #parse(String, boolean)}; with supportSingleQuotes single quotes group as double quotes do, and with
   * keepEmptyParameters a quoted empty parameter ("") is kept.
   */
  public static @NotNull List<String> parse(@NotNull String parameterString, boolean keepQuotes, boolean supportSingleQuotes,
                                            boolean keepEmptyParameters) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    char quote = 0;
    boolean hasToken = false;
    for (int i = 0; i < parameterString.length(); i++) {
      char c = parameterString.charAt(i);
      if ((c == '"' || (c == '\'' && supportSingleQuotes)) && (quote == 0 || quote == c)) {
        quote = quote == 0 ? c : 0;
        hasToken = true;
        if (keepQuotes) current.append(c);
      }
      else if (Character.isWhitespace(c) && quote == 0) {
        if (hasToken && (current.length() > 0 || keepEmptyParameters)) result.add(current.toString());
        current.setLength(0);
        hasToken = false;
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken && (current.length() > 0 || keepEmptyParameters)) result.add(current.toString());
    return result;
  }

  /** Joins parameters with spaces, wrapping one that is empty or holds whitespace in double quotes. */
  public static @NotNull String join(@NotNull List<String> parameters) {
    StringBuilder result = new StringBuilder();
    for (String parameter : parameters) {
      if (result.length() > 0) result.append(' ');
      boolean quote = parameter.isEmpty() || parameter.chars().anyMatch(Character::isWhitespace);
      result.append(quote ? '"' + parameter + '"' : parameter);
    }
    return result.toString();
  }
}
