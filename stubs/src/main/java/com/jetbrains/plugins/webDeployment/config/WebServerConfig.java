// Stand-in for the host: a deployment server: its connection and file transfer settings.
package com.jetbrains.plugins.webDeployment.config;

public class WebServerConfig {
  private static final java.util.concurrent.atomic.AtomicLong ourNextId = new java.util.concurrent.atomic.AtomicLong();
  private String myId = getNextId();
  private String myName = "";

  public static String getNextId() {
    return String.valueOf(ourNextId.incrementAndGet());
  }

  /** Renames servers whose names repeat an earlier one ("name (2)", ...). */
  public static void fixDuplicatingNames(java.util.List<WebServerConfig> servers) {
    java.util.Set<String> names = new java.util.HashSet<>();
    for (WebServerConfig server : servers) {
      String name = server.getName();
      for (int i = 2; !names.add(name); i++) name = server.getName() + " (" + i + ")";
      server.myName = name;
    }
  }

  public String getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }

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
