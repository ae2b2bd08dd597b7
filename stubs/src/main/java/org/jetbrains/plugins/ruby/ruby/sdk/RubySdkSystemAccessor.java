// Stand-in for the host: the Ruby engine's access to an SDK's file system and processes.
package org.jetbrains.plugins.ruby.ruby.sdk;

public interface RubySdkSystemAccessor {

  /** A path under the SDK's file system, joined with its separator. */
  default @org.jetbrains.annotations.NotNull String createPath(@org.jetbrains.annotations.NotNull String parent, @org.jetbrains.annotations.NotNull String child) {
    return parent + "/" + child;
  }
}
