// Stand-in for the host: the terminal streams of a container the agent attached to (empty here).
package com.intellij.docker.remote.run.runtime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RemoteDockerCloudLoggingHandler {
  public InputStream getTerminalOutput() {
    return new ByteArrayInputStream(new byte[0]);
  }

  public InputStream getStderr() {
    return new ByteArrayInputStream(new byte[0]);
  }

  public OutputStream getTerminalInput() {
    return OutputStream.nullOutputStream();
  }

  public void wait4() {
  }
}
