// Stand-in for the host: helpers of HTML files.
package com.intellij.xml.util;

import org.jetbrains.annotations.Nullable;

public final class HtmlUtil {
  private static final java.util.Set<String> SINGLE_TAGS = java.util.Set.of(
    "area", "base", "basefont", "br", "col", "command", "embed", "frame", "hr", "img", "input", "isindex", "keygen", "link", "meta",
    "param", "source", "track", "wbr");

  /** The tag name, in any case, is an HTML void element, written without a closing tag. */
  public static boolean isSingleHtmlTag(@org.jetbrains.annotations.NotNull String tagName) {
    return SINGLE_TAGS.contains(tagName.toLowerCase(java.util.Locale.ROOT));
  }

  private HtmlUtil() {
  }

  /** Whether the location is a web address: http, https, ftp or protocol-relative. */
  public static boolean hasHtmlPrefix(@Nullable String url) {
    return url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("//") || url.startsWith("ftp://"));
  }
}
