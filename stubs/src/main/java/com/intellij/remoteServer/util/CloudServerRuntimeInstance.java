// Stand-in for the host: a connected cloud server whose calls go through an agent (loaded by its class name, in the caller's class loader).
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.agent.util.CloudAgentBase;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class CloudServerRuntimeInstance<DC extends DeploymentConfiguration, AC, SC extends ServerConfiguration>
  extends ServerRuntimeInstance<DC> {
  private final SC myConfiguration;
  private final ServerTaskExecutor myTaskExecutor;
  private final AgentTaskExecutor myAgentTaskExecutor = new AgentTaskExecutor();
  private final Class<AC> myAgentInterface;
  private final String myAgentClassName;
  private AC myAgent;

  /**
   * The libraries, shared specifics, module name and jar path are accepted but ignored, while the
   * platform loads the agent from them.
   */
  public CloudServerRuntimeInstance(SC configuration, ServerTaskExecutor taskExecutor, List<File> libraries,
                                    List<?> specificsShared, String specificsModuleName, String specificsJarPath,
                                    Class<AC> agentInterface, String agentClassName) throws Exception {
    myConfiguration = configuration;
    myTaskExecutor = taskExecutor;
    myAgentInterface = agentInterface;
    myAgentClassName = agentClassName;
  }

  public SC getConfiguration() {
    return myConfiguration;
  }

  public ServerTaskExecutor getTaskExecutor() {
    return myTaskExecutor;
  }

  protected AgentTaskExecutor getAgentTaskExecutor() {
    return myAgentTaskExecutor;
  }

  /** The agent, created from its class on first use; a class that is not in the build fails here. */
  protected synchronized AC getAgent() {
    if (myAgent == null) {
      try {
        myAgent = myAgentInterface.cast(Class.forName(myAgentClassName).getDeclaredConstructor().newInstance());
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot load the agent " + myAgentClassName, e);
      }
    }
    return myAgent;
  }

  public void connect(ServerConnector.ConnectionCallback<DC> callback) {
    // Reports the server as connected at once, without a call to the agent, while the platform
    // first connects the agent and may report an error.
    callback.connected(this);
  }

  /**
   * The body is empty, so nothing is deployed and the callback is never called, unlike the
   * platform.
   */
  @Override
  public void deploy(@NotNull DeploymentTask<DC> task, @NotNull DeploymentLogManager logManager,
                     @NotNull DeploymentOperationCallback callback) {
  }

  @Override
  public void disconnect() {
  }

  public String getDeploymentName(@NotNull DeploymentSource source, DC configuration) {
    return getDeploymentName(source);
  }

  public String getRuntimeDeploymentName(@NotNull DeploymentRuntime deployment, @NotNull DeploymentSource source,
                                         @NotNull DC configuration) {
    return getDeploymentName(source, configuration);
  }

  /** The runtimes that createApplicationRuntime makes of the applications the agent finds on the server. */
  protected List<CloudApplicationRuntime> getApplications() throws ServerRuntimeException {
    List<CloudApplicationRuntime> result = new ArrayList<>();
    for (CloudRemoteApplication application : myAgentTaskExecutor.execute(() -> ((CloudAgentBase)getAgent()).getApplications())) {
      CloudApplicationRuntime runtime = createApplicationRuntime(application);
      if (runtime != null) result.add(runtime);
    }
    return result;
  }

  /** A deployment for each of its applications, by the application's name. */
  @Override
  public @NotNull List<Deployment> computeDeployments() throws ServerRuntimeException {
    List<Deployment> result = new ArrayList<>();
    for (CloudApplicationRuntime runtime : getApplications()) {
      result.add(new Deployment() {
        @Override public @NotNull String getName() { return runtime.getApplicationName(); }
        @Override public DeploymentRuntime getRuntime() { return runtime; }
      });
    }
    return result;
  }

  protected CloudApplicationRuntime createApplicationRuntime(CloudRemoteApplication application) {
    return null;
  }
}
