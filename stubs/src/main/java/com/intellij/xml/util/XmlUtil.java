// Stand-in for the host: XML helpers.
package com.intellij.xml.util;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.Nullable;

public final class XmlUtil {
  private XmlUtil() {
  }

  /** The text with the characters XML reserves written as entities. */
  public static String escape(String text) {
    StringBuilder result = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&' -> result.append("&amp;");
        case '<' -> result.append("&lt;");
        case '>' -> result.append("&gt;");
        case '"' -> result.append("&quot;");
        case '\'' -> result.append("&apos;");
        default -> result.append(c);
      }
    }
    return result.toString();
  }

  /** The file that defines the namespace; the host's resource catalogue is absent here, so none. */
  public static @Nullable XmlFile findNamespace(PsiFile base, String namespace) {
    return null;
  }
}
