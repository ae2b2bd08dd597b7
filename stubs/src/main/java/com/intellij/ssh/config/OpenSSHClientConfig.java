// Stand-in for the host: the OpenSSH client configuration, read with JSch's OpenSSH config parser.
package com.intellij.ssh.config;

import com.jcraft.jsch.ConfigRepository;
import com.jcraft.jsch.OpenSSHConfig;

import java.io.IOException;

public class OpenSSHClientConfig {
  private final ConfigRepository myRepository;

  public OpenSSHClientConfig(String text) throws IOException {
    myRepository = OpenSSHConfig.parse(text);
  }

  public HostConfig getConfig(String host) {
    ConfigRepository.Config config = myRepository.getConfig(host);
    // JSch returns -1 (UNSPECIFIED_PORT) when no Port is set and null when no User is set.
    return new HostConfig(config.getUser(), config.getPort());
  }

  public static class HostConfig {
    public static final int UNSPECIFIED_PORT = -1;

    private final String myUser;
    private final int myPort;

    public HostConfig(String user, int port) {
      myUser = user;
      myPort = port;
    }

    public String getUser() {
      return myUser;
    }

    public int getPort() {
      return myPort;
    }
  }
}
