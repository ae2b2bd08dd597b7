// Stand-in for the host: everything an SSH session is opened with.
package com.intellij.ssh;

import com.intellij.ssh.config.OpenSSHClientConfig;
import com.intellij.ssh.legacy.SftpIdentityInfo;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.util.Map;

public class SessionConfig {
  private final String myUser;
  private final String myHost;
  private final int myPort;
  private final int myTimeoutInMillis;
  private final File myKnownHostsFile;
  private final SftpIdentityInfo[] myIdentities;

  /**
   * Only the user, host, port, timeout, known-hosts file and identities are kept. The password,
   * settings, prompts, proxy, agent and OpenSSH-config arguments are dropped in this stub.
   */
  public SessionConfig(String user, String host, int port, String password, Map<String, String> config, int timeoutInMillis,
                       UserInfo userInfo, Object proxyHost, Object proxyPort, Object proxyUser, Object proxyPassword,
                       boolean useAgent, File knownHostsFile, SftpIdentityInfo[] identities, Object identityRepositoryFactory,
                       OpenSSHClientConfig openSSHConfig) {
    myUser = user;
    myHost = host;
    myPort = port;
    myTimeoutInMillis = timeoutInMillis;
    myKnownHostsFile = knownHostsFile;
    myIdentities = identities;
  }

  public String getUser() {
    return myUser;
  }

  public String getHost() {
    return myHost;
  }

  public int getPort() {
    return myPort;
  }

  public int getTimeoutInMillis() {
    return myTimeoutInMillis;
  }

  public File getKnownHostsFile() {
    return myKnownHostsFile;
  }

  public SftpIdentityInfo[] getIdentities() {
    return myIdentities;
  }
}
