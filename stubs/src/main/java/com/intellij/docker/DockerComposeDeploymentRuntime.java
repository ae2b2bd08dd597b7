// Stand-in for the host: services deployed from a compose file (no Docker engine here).
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.execution.ExecutionException;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.AgentTaskExecutor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DockerComposeDeploymentRuntime {
  public DockerComposeDeploymentRuntime(DockerAgent agent, DeploymentTask<?> task, DeploymentLogManager logManager,
                                        ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor,
                                        DockerCloudConfiguration configuration) {
  }

  public void deploy(ServerRuntimeInstance.DeploymentOperationCallback callback) {
    callback.errorOccurred("No Docker engine is reachable here");
  }

  public List<ServiceRuntime> getServiceRuntimes() {
    return Collections.emptyList();
  }

  public void pollServiceContainers(CollectingContainerIdsCallback callback) throws ExecutionException {
    callback.allServicesProcessed();
  }

  public static class ServiceRuntime extends DockerApplicationRuntime {
    public ServiceRuntime(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor, String serviceName) {
      super(taskExecutor, agentTaskExecutor, serviceName, null);
    }

    public Collection<String> getContainerIds() {
      return Collections.emptyList();
    }
  }

  public interface CollectingContainerIdsCallback {
    void checkServiceContainerIds(ServiceRuntime runtime);

    void allServicesProcessed();
  }
}
