/*
 * Deploys one container for a Docker deployment task and reports the outcome to the operation
 * callback. The constructor builds a remote Docker runtime from the cloud configuration, project,
 * agent and agent executor, and links this runtime to its parent. deploy picks the kind of config
 * from the source, fills in the container name, ports and environment, pulls or builds and starts
 * the container, and hands its agent application to the base class. A setOutdated call made while
 * deploy runs turns a finished deploy into an error report.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentSourceType;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.deploymentSource.DockerfileDeploymentSource;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.runtime.deployment.debug.JavaDebugConnectionData;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.io.IOException;

/**
 * A container deployed from a Docker run configuration: the image is pulled when the engine lacks it (or built from
 * the Dockerfile's folder), then the container is created with the configuration's name, ports and environment, and
 * started.
 */
public class DockerDeploymentRuntime extends DockerApplicationRuntime {
  private final DeploymentTask<?> myTask;
  private final RemoteDockerRuntime myDockerRuntime;
  /**
   * Volatile so that a setOutdated call from another thread is seen by the thread running deploy
   * when it checks the flag after the start.
   */
  private volatile boolean myOutdated;

  public DockerDeploymentRuntime(DockerAgent agent, DeploymentTask<?> task, DeploymentLogManager logManager,
                                 ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor,
                                 DockerCloudConfiguration configuration, DockerApplicationRuntime parent) {
    super(taskExecutor, agentTaskExecutor, task.getSource().getPresentableName(), null);
    myTask = task;
    myDockerRuntime = RemoteDockerRuntime.create(configuration, task.getProject(), agent, agentTaskExecutor);
    setParent(parent);
  }

  public DockerDeploymentConfiguration getConfiguration() {
    // Throws ClassCastException if the task holds any other kind of deployment configuration.
    return (DockerDeploymentConfiguration)myTask.getConfiguration();
  }

  /** A later deployment of the same configuration replaced this one. */
  public void setOutdated() {
    myOutdated = true;
  }

  public void deploy(ServerRuntimeInstance.DeploymentOperationCallback callback) {
    DockerDeploymentConfiguration configuration = getConfiguration();
    DeploymentSource source = myTask.getSource();
    // A Dockerfile source builds its image from that file, tagged with the configuration's tag.
    // Any other source names only the image tag, which createWithPullImage pulls when the engine
    // lacks it.
    DockerAgentDeploymentConfigImpl config = source instanceof DockerfileDeploymentSource
                                             ? new DockerfileConfig(configuration.getImageTag(), source.getFile())
                                             : new DockerAgentDeploymentConfigImpl(configuration.getImageTag(), null);
    // The chain's result is discarded, so these calls count on changing config itself; toArray
    // with empty arrays copies the lists into typed arrays of their own size.
    config.withContainerName(configuration.getContainerName())
      .withPortBindings(configuration.getPortBindings().toArray(new DockerPortBinding[0]))
      .withEnvs(configuration.getEnvVars().toArray(new DockerEnvVar[0]));
    try {
      // Creating and starting can both fail, and setApplication runs only after both succeed, so a
      // failure in either step records no application.
      RemoteDockerApplicationRuntime container = RemoteDockerApplicationRuntime.createWithPullImage(myDockerRuntime, config);
      container.start();
      setApplication(container.getAgentApplication());
    }
    catch (ServerRuntimeException | IOException e) {
      // String.valueOf turns a null exception message into the text "null" rather than passing
      // null to the callback.
      callback.errorOccurred(String.valueOf(e.getMessage()));
      return;
    }
    // The flag is checked only after start, so the container of a replaced deployment has already
    // been started when the error is reported.
    if (myOutdated) {
      callback.errorOccurred("The deployment " + getApplicationName() + " was replaced by a later one");
      return;
    }
    // The callback gets started before succeeded, both with this runtime.
    callback.started(this);
    callback.succeeded(this);
  }

  /** A Java debugger needs a debug port, which a Docker deployment configuration does not hold. */
  public JavaDebugConnectionData getDebugConnectionData() throws ServerRuntimeException {
    throw new ServerRuntimeException("No debug port is configured for " + getApplicationName());
  }

  /** A container whose image is built from a Dockerfile first (tagged with the configuration's tag, if any). */
  private static final class DockerfileConfig extends DockerAgentDeploymentConfigImpl {
    /**
     * The source's own file, which getFile returns in place of the base config's file.
     */
    private final File myDockerfile;

    DockerfileConfig(String imageTag, File dockerfile) {
      super(imageTag, null);
      myDockerfile = dockerfile;
    }

    @Override
    public File getFile() {
      return myDockerfile;
    }

    @Override
    public boolean isCreateContainerOnly() {
      return false;
    }

    @Override
    public String sourceType() {
      // The enum constant's name, "DOCKERFILE", marks the config's source as a Dockerfile.
      return DockerAgentSourceType.DOCKERFILE.name();
    }
  }
}
