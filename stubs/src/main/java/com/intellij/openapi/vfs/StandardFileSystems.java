// Stand-in for the host: the protocols of the standard file systems.
package com.intellij.openapi.vfs;

public final class StandardFileSystems {
  public static final String FILE_PROTOCOL = "file";
  public static final String JAR_PROTOCOL = "jar";

  private StandardFileSystems() {
  }
}
