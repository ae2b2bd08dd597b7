// Stand-in for the host: opens SSH channels to a host (no remote host is reachable here).
package com.intellij.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.io.IOException;

public class ConnectionBuilder {
  private final String myHost;

  public ConnectionBuilder(String host) {
    myHost = host;
  }

  public String getHost() {
    return myHost;
  }

  public ChannelSftp openSftpChannel(int timeoutInSeconds) throws IOException {
    throw new IOException("No remote host is reachable here: " + myHost);
  }
}
