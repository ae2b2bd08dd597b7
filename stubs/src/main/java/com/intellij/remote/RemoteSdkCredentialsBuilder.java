// Stand-in for the host: copies remote credentials (nothing is kept here).
package com.intellij.remote;

import org.jetbrains.annotations.NotNull;

public final class RemoteSdkCredentialsBuilder {
  private RemoteSdkCredentialsBuilder() {
  }

  public static void copyCredentials(@NotNull RemoteCredentials from, @NotNull RemoteSdkCredentialsHolder to) {
  }
}
