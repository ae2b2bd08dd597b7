// Stand-in for the host: runs builds in the build process.
package org.jetbrains.jps.cmdline;

public class BuildRunner {
  public static boolean PARALLEL_BUILD_ENABLED = Boolean.getBoolean("compile.parallel");
}
