// Stand-in for the host: helpers of HTML files.
package com.intellij.xml.util;

import org.jetbrains.annotations.Nullable;

public final class HtmlUtil {
  private HtmlUtil() {
  }

  /** Whether the location is a web address: http, https, ftp or protocol-relative. */
  public static boolean hasHtmlPrefix(@Nullable String url) {
    return url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("//") || url.startsWith("ftp://"));
  }
}
