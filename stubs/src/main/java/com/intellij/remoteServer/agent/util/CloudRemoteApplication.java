// Stand-in for the host: an application the agent found on the server.
package com.intellij.remoteServer.agent.util;

public interface CloudRemoteApplication {
  String getName();
}
