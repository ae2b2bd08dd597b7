// Stand-in for the host: splits identifiers into words.
package com.intellij.psi.codeStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NameUtil {
  private NameUtil() {
  }

  /** "fooBarHTMLParser2" gives foo, Bar, HTML, Parser, 2; other characters separate words. */
  public static String[] nameToWords(String name) {
    List<String> words = new ArrayList<>();
    int start = -1;
    for (int i = 0; i <= name.length(); i++) {
      char c = i < name.length() ? name.charAt(i) : ' ';
      if (start >= 0) {
        char p = name.charAt(i - 1);
        boolean split = !Character.isLetterOrDigit(c)
                        || Character.isDigit(c) != Character.isDigit(p)
                        || Character.isUpperCase(c) && Character.isLowerCase(p)
                        || Character.isUpperCase(p) && Character.isLowerCase(c) && i - 1 > start;
        if (split) {
          int end = Character.isUpperCase(p) && Character.isLowerCase(c) && i - 1 > start ? i - 1 : i;
          words.add(name.substring(start, end));
          start = Character.isLetterOrDigit(c) ? end : -1;
        }
      }
      else if (Character.isLetterOrDigit(c)) {
        start = i;
      }
    }
    return words.toArray(new String[0]);
  }

  public static List<String> nameToWordsLowerCase(String name) {
    List<String> result = new ArrayList<>();
    for (String word : nameToWords(name)) result.add(word.toLowerCase(Locale.ROOT));
    return result;
  }
}
