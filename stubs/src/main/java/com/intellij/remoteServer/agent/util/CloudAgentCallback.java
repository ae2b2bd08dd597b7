// Stand-in for the host: the agent's answer to connect.
package com.intellij.remoteServer.agent.util;

public interface CloudAgentCallback {
  void connected();

  void errorOccurred(String errorMessage);
}
