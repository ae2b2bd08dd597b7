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
}
