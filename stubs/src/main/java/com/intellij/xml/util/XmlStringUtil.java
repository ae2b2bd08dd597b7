// Stand-in for the host: HTML text helpers.
package com.intellij.xml.util;

public final class XmlStringUtil {
  private XmlStringUtil() {
  }

  public static String wrapInHtml(Object text) {
    return "<html>" + text + "</html>";
  }

  public static String escapeString(String text) {
    return escapeString(text, false);
  }

  public static String escapeString(String text, boolean escapeSpaces) {
    if (text == null) return null;
    String result = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    return escapeSpaces ? result.replace(" ", "&nbsp;") : result;
  }
}
