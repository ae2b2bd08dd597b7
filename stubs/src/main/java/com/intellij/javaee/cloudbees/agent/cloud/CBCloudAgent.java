// Stand-in for the host: the CloudBees agent (it runs in the agent class loader, which is not here).
package com.intellij.javaee.cloudbees.agent.cloud;

import com.intellij.remoteServer.agent.util.CloudAgentCallback;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.util.AgentTaskExecutor;

public interface CBCloudAgent {
  void connect(CBCloudAgentConfig config, CloudAgentCallback callback, CloudAgentLogger logger, AgentTaskExecutor executor);

  void disconnect();
}
