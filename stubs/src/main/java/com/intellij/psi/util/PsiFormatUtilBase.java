// Stand-in for the host: base of the element formatters, with their option bits.
package com.intellij.psi.util;

/**
 * Defines only three of the library's many option bits.
 */
public class PsiFormatUtilBase {
  public static final int SHOW_NAME = 0x1;
  public static final int SHOW_TYPE = 0x2;
  public static final int SHOW_PARAMETERS = 0x10;

  public static boolean testOption(int options, int option) {
    return (options & option) != 0;
  }

  public static boolean testAll(int options, int... optionsToTest) {
    for (int option : optionsToTest) {
      if (!testOption(options, option)) return false;
    }
    return true;
  }

  public static void appendSpaceIfNeeded(StringBuilder buffer) {
    if (buffer.length() != 0 && !Character.isWhitespace(buffer.charAt(buffer.length() - 1))) buffer.append(' ');
  }
}
