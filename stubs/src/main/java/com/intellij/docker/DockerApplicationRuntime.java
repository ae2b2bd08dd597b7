// Stand-in for the host: a container or image shown under a Docker connection (its agent calls do nothing here).
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudApplicationRuntime;

import java.util.Set;

public class DockerApplicationRuntime extends CloudApplicationRuntime {
  private final String myApplicationName;
  private DockerAgentApplication myApplication;
  private DockerApplicationRuntime myParent;

  public DockerApplicationRuntime(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor, String applicationName,
                                  DockerAgentApplication application) {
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

  public String getImageId() {
    return null;
  }

  public Set<String> getImageRepoTags() {
    return null;
  }

  public void pushImage(DockerRepositoryModel model) {
  }

  public DeploymentStatus getStatus() {
    return null;
  }
}
