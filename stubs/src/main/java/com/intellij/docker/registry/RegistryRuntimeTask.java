// Stand-in for the host: a registry operation run through the agent with a notification (nothing runs here).
package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.OngoingProcess;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;

public abstract class RegistryRuntimeTask {
  protected abstract OngoingProcess doPerform(DockerAgentProgressCallback progressCallback);

  protected abstract void succeeded();

  public void performAsyncWithNotification(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor, String title,
                                           String successMessage) {
  }
}
