// Stand-in for the host: the Ruby engine's RVM helpers (no interpreter is under RVM here).
package org.jetbrains.plugins.ruby.version.management.rvm;

import org.jetbrains.annotations.Nullable;

public final class RVMSupportUtil {
  private RVMSupportUtil() {
  }

  public static boolean isRVMInterpreter(@Nullable Object versionManagerData) {
    return false;
  }
}
