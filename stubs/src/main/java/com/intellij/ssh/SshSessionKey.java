// Stand-in for the host: the key under which SSH sessions are shared.
package com.intellij.ssh;

import com.intellij.ssh.legacy.SftpIdentityInfo;

public class SshSessionKey {
  public SshSessionKey(String userName, String host, int port, String password, SftpIdentityInfo[] identities,
                       Object identityRepositoryFactory) {
  }
}
