// Stand-in for the host: SSH helpers.
package com.intellij.ssh;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class SshConnectionUtil {
  private SshConnectionUtil() {
  }

  public static int toTimeoutInMillis(long timeout, TimeUnit timeUnit) {
    return (int)Math.min(Integer.MAX_VALUE, timeUnit.toMillis(timeout));
  }

  /**
   * This stub returns an empty, modifiable map.
   */
  public static Map<String, String> createConfig() {
    return new HashMap<>();
  }
}
