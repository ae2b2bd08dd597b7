// Stand-in for the host: exception helpers.
package com.intellij.util;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  /** The exception's own message, if any. */
  public static @org.jetbrains.annotations.Nullable String getMessage(@org.jetbrains.annotations.NotNull Throwable e) {
    return e.getMessage();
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
