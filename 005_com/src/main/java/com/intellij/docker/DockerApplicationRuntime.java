package com.intellij.docker;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.OngoingProcess;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudApplicationRuntime;

import java.util.Set;

/**
 * A container or an image shown under a Docker connection (or a group of them): what it answers comes from the agent's
 * application, which the connection sets again at each refresh.
 */
public class DockerApplicationRuntime extends CloudApplicationRuntime {
  private final ServerTaskExecutor myTaskExecutor;
  private final AgentTaskExecutor myAgentTaskExecutor;
  private final String myApplicationName;
  private DockerAgentApplication myApplication;
  private DockerApplicationRuntime myParent;

  public DockerApplicationRuntime(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor, String applicationName,
                                  DockerAgentApplication application) {
    myTaskExecutor = taskExecutor;
    myAgentTaskExecutor = agentTaskExecutor;
    myApplicationName = applicationName;
    myApplication = application;
  }

  public String getApplicationName() {
    return myApplicationName;
  }

  public void setApplication(DockerAgentApplication application) {
    myApplication = application;
  }

  public void setParent(DockerApplicationRuntime parent) {
    myParent = parent;
  }

  public DockerApplicationRuntime getParent() {
    return myParent;
  }

  public String getContainerId() {
    return myApplication == null ? null : myApplication.getContainerId();
  }

  public String getContainerName() {
    return myApplication == null ? null : myApplication.getContainerName();
  }

  /** The image's id; null for a container or a group. */
  public String getImageId() {
    return myApplication == null ? null : myApplication.getImageId();
  }

  /** The image's tags; null for a container or a group. */
  public Set<String> getImageRepoTags() {
    return myApplication == null ? null : myApplication.getImageRepoTags();
  }

  /** Tags the image with the model's qualified tag and pushes it, in the background, notifying how it ended. */
  public void pushImage(DockerRepositoryModel model) {
    final DockerAgentRepositoryConfig repositoryConfig = new DockerAgentRepositoryConfigImpl(model);
    final String qualifiedTag = repositoryConfig.getQualifiedTag();
    new RegistryRuntimeTask() {
      @Override
      protected OngoingProcess doPerform(DockerAgentProgressCallback progressCallback) {
        return myApplication.pushImage(repositoryConfig, progressCallback);
      }

      @Override
      protected void succeeded() {
      }
    }.performAsyncWithNotification(myTaskExecutor, myAgentTaskExecutor, "Pushing " + qualifiedTag, qualifiedTag + " pushed successfully");
  }

  public DeploymentStatus getStatus() {
    return null;
  }
}
