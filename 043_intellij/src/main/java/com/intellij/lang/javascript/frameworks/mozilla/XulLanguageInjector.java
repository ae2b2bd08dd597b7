package com.intellij.lang.javascript.frameworks.mozilla;

import org.jetbrains.annotations.Nullable;

/**
 * Knows the namespaces of Mozilla's XUL and XBL documents.
 */
public final class XulLanguageInjector {
  private static final String XUL_NAMESPACE = "http://www.mozilla.org/keymaster/gatekeeper/there.is.only.xul";
  private static final String XBL_NAMESPACE = "http://www.mozilla.org/xbl";

  private XulLanguageInjector() {
  }

  /** Whether the namespace is the XUL or the XBL one; null (no namespace) is neither. */
  public static boolean isMozillaXulOrXblNs(@Nullable String namespace) {
    return XUL_NAMESPACE.equals(namespace) || XBL_NAMESPACE.equals(namespace);
  }
}
