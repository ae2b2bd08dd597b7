// Stand-in for the host: exception helpers.
package com.intellij.util;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  public static boolean causedBy(Throwable e, Class<?> klass) {
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (klass.isInstance(t)) return true;
    }
    return false;
  }

  public static <T extends Throwable> T findCause(Throwable e, Class<T> klass) {
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      if (klass.isInstance(t)) return klass.cast(t);
    }
    return null;
  }
}
