// Stand-in for the host: the log the agent writes to.
package com.intellij.remoteServer.agent.util;

public interface CloudAgentLogger {
  void debugEx(Exception e);

  void debug(String message);
}
