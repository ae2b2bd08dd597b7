// Stand-in for the host: compares version strings part by part ("0.9" < "0.87" < "1.0").
package com.intellij.util.text;

import org.jetbrains.annotations.Nullable;

public final class VersionComparatorUtil {
  private VersionComparatorUtil() {
  }

  public static int compare(@Nullable String v1, @Nullable String v2) {
    if (v1 == null || v2 == null) return v1 == null ? (v2 == null ? 0 : -1) : 1;
    String[] a = v1.split("[.\\-_]");
    String[] b = v2.split("[.\\-_]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      String x = i < a.length ? a[i] : "0";
      String y = i < b.length ? b[i] : "0";
      // Parts that are not all digits compare as plain strings here, whereas the platform ranks
      // words such as eap, alpha, beta and rc.
      int c = x.matches("\\d+") && y.matches("\\d+") ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y)) : x.compareTo(y);
      if (c != 0) return Integer.signum(c);
    }
    return 0;
  }
}
