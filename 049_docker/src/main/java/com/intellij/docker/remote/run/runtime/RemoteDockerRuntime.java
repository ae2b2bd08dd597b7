/*
 * Connects remote-interpreter code to a Docker engine through the Docker agent. The first factory
 * wraps the account in a minimal server, opens a temporary connection for it and reads the outcome
 * its callback records. It then passes the connected instance's agent and task executor to the
 * second factory. The implementation that factory returns runs each of its own agent calls, the
 * container lookup and the image pull, as a task through that executor.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A connection to a Docker engine through the agent, as remote interpreters use it.
 */
public interface RemoteDockerRuntime {
  /**
   * Connects to the account's Docker engine through the Docker connection's agent; the engine's
   * error, when it cannot be reached, ends the call. The connection's tasks run on the caller's thread.
   */
  static RemoteDockerRuntime create(DockerCloudConfiguration account, Project project) throws ServerRuntimeException {
    // The server carries only what the connection needs: a fixed display name, the account as its
    // configuration, and the Docker cloud type found among the registered server types.
    final RemoteServer<DockerCloudConfiguration> server = new RemoteServer<>() {
      @Override
      public @NotNull String getName() {
        return "Docker";
      }

      @Override
      public @NotNull DockerCloudConfiguration getConfiguration() {
        return account;
      }

      @Override
      public ServerType<?> getType() {
        return ServerType.EP_NAME.findExtension(DockerCloudType.class);
      }
    };
    // Holds whatever the callback reports: the runtime instance on success or the error message on
    // failure. Only the first element is read.
    final List<Object> outcome = new ArrayList<>();
    ServerConnectionManager.getInstance().createTemporaryConnection(server).connectIfNeeded(new ServerConnector.ConnectionCallback<DockerDeploymentConfiguration>() {
      @Override
      public void connected(@NotNull ServerRuntimeInstance<DockerDeploymentConfiguration> serverRuntimeInstance) {
        outcome.add(serverRuntimeInstance);
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        outcome.add(errorMessage);
      }
    });
    // The outcome is read right after connectIfNeeded returns. If the callback has not run by
    // then, the list is empty and the call fails with the "did not answer" message.
    if (outcome.isEmpty() || !(outcome.get(0) instanceof DockerServerRuntimeInstance)) {
      throw new ServerRuntimeException(outcome.isEmpty() ? "The Docker connection did not answer" : (String)outcome.get(0));
    }
    final DockerServerRuntimeInstance instance = (DockerServerRuntimeInstance)outcome.get(0);
    // The connection's agent and agent task executor become the runtime's, so the later calls
    // below reach the engine the same way the connection does.
    return create(account, project, instance.getDockerAgent(), instance.getDockerAgentTaskExecutor());
  }

  /** The engine of a connection already made: its calls go to the agent through the connection's agent task executor. */
  static RemoteDockerRuntime create(DockerCloudConfiguration account, Project project, DockerAgent agent, AgentTaskExecutor agentTaskExecutor) {
    return new RemoteDockerRuntime() {
      @Override
      public Project getProject() {
        return project;
      }

      @Override
      public DockerCloudConfiguration getAccount() {
        return account;
      }

      @Override
      public DockerAgent getAgent() {
        return agent;
      }

      @Override
      public <T> T executeAgentTask(Computable<T> task) throws ServerRuntimeException {
        // Every agent call of this runtime goes through here. Any failure the executor reports
        // reaches the caller as a ServerRuntimeException.
        return agentTaskExecutor.execute(task);
      }

      @Override
      public RemoteDockerApplicationRuntime findContainerByName(String containerName) throws ServerRuntimeException {
        final DockerAgentApplication application = executeAgentTask(() -> getAgent().findContainerByName(containerName));
        // The agent's null, meaning no container has that name, stays null. A found container is
        // wrapped in an application runtime bound to this runtime.
        return application == null ? null : RemoteDockerApplicationRuntime.create(this, application);
      }

      @Override
      public void pullImage(String imageTag) throws ServerRuntimeException {
        // The lambda acts as the repository config and supplies the tag as given. The progress
        // callback is null, so no progress is reported.
        executeAgentTask(() -> getAgent().pullImage(() -> imageTag, null));
      }
    };
  }

  Project getProject();

  DockerCloudConfiguration getAccount();

  /**
   * The agent itself. The calls this implementation makes on it are wrapped in executeAgentTask.
   */
  DockerAgent getAgent();

  <T> T executeAgentTask(Computable<T> task) throws ServerRuntimeException;

  RemoteDockerApplicationRuntime findContainerByName(String containerName) throws ServerRuntimeException;

  void pullImage(String imageTag) throws IOException, ServerRuntimeException;
}
