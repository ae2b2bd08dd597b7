// Stand-in for the host: the processor architecture the IDE runs on.
package com.intellij.util.system;

import java.util.Set;

public final class CpuArch {
  private CpuArch() {
  }

  /** Whether the JVM runs on 32-bit Intel (x86). */
  public static boolean isIntel32() {
    return Set.of("x86", "i386", "i486", "i586", "i686").contains(System.getProperty("os.arch"));
  }

  /** Whether the JVM runs on 64-bit Intel (x86-64). */
  public static boolean isIntel64() {
    return Set.of("amd64", "x86_64").contains(System.getProperty("os.arch"));
  }

  /** Whether the JVM runs on 64-bit ARM. */
  public static boolean isArm64() {
    return Set.of("aarch64", "arm64").contains(System.getProperty("os.arch"));
  }

  /** The architecture's name, as the JVM gives it. */
  public static final String CURRENT = System.getProperty("os.arch");
}
