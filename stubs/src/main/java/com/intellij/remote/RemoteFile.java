// Stand-in for the host: a path on a remote machine, joined with the remote side's separator.
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;

public final class RemoteFile {
  private final String myPath;

  private RemoteFile(@NotNull String path) {
    myPath = path;
  }

  public static @NotNull RemoteFile createRemoteFile(@NotNull String parent, @NotNull String child) {
    boolean windows = parent.contains("\\") && !parent.contains("/");
    String separator = windows ? "\\" : "/";
    return new RemoteFile(parent.endsWith(separator) ? parent + child : parent + separator + child);
  }

  public @NotNull String getPath() {
    return myPath;
  }
}
