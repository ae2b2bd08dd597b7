// Stand-in for the host: remote SDK credentials kept in fields.
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;

public class RemoteSdkCredentialsHolder implements RemoteSdkCredentials {
  private final String myHelpersDefaultDirName;
  private boolean myValid = true;

  public RemoteSdkCredentialsHolder(@NotNull String helpersDefaultDirName) {
    myHelpersDefaultDirName = helpersDefaultDirName;
  }

  public void setValid(boolean valid) {
    myValid = valid;
  }

  /** True for a path that names a remote SDK ("prefix://..."). */
  public static boolean isRemoteSdk(@org.jetbrains.annotations.Nullable String path) {
    return path != null && path.contains("://");
  }
}
