// Stand-in for the host: the credentials of a remote host.
package com.intellij.remote;

import org.jetbrains.annotations.Nullable;

public interface RemoteCredentials {
  String getHost();

  int getPort();

  @Nullable String getUserName();

  @Nullable String getPassword();

  @Nullable String getPassphrase();

  @Nullable String getPrivateKeyFile();

  AuthType getAuthType();
}
