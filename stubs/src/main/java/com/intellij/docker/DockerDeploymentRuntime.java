// Stand-in for the host: a container deployed from a run configuration (no Docker engine here).
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.runtime.deployment.debug.JavaDebugConnectionData;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

public class DockerDeploymentRuntime extends DockerApplicationRuntime {
  private final DeploymentTask<?> myTask;

  public DockerDeploymentRuntime(DockerAgent agent, DeploymentTask<?> task, DeploymentLogManager logManager,
                                 ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor,
                                 DockerCloudConfiguration configuration, DockerApplicationRuntime parent) {
    super(taskExecutor, agentTaskExecutor, task.getSource().getPresentableName(), null);
    myTask = task;
    setParent(parent);
  }

  public DeploymentConfiguration getConfiguration() {
    return myTask.getConfiguration();
  }

  public void setOutdated() {
  }

  public void deploy(ServerRuntimeInstance.DeploymentOperationCallback callback) {
    callback.errorOccurred("No Docker engine is reachable here");
  }

  public JavaDebugConnectionData getDebugConnectionData() throws ServerRuntimeException {
    throw new ServerRuntimeException("No Docker engine is reachable here");
  }
}
