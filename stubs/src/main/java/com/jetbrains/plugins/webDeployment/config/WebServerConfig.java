// Stand-in for the host: a deployment server: its connection and file transfer settings.
package com.jetbrains.plugins.webDeployment.config;

public class WebServerConfig {
  public boolean needsTransfer() {
    return false;
  }

  public String getPresentablePath(RemotePath path) {
    return path.path;
  }

  public FileTransferConfig getFileTransferConfig() {
    return new FileTransferConfig();
  }

  /** How a server is reached (FTP, SFTP, ...). */
  public static class FileTransferConfig {
    /** The first problem of the settings, or null when they look usable. */
    public String validateFast() {
      return null;
    }
  }

  /** A path on a server. */
  public static class RemotePath {
    public final String path;

    public RemotePath(String path) {
      this.path = path;
    }
  }
}
