/*
 * Provides the runtime for one CloudBees server connection, built on the generic cloud runtime
 * that loads the agent from the agent files and the specifics jar. It connects the agent with the
 * server configuration and relays the agent's callbacks and debug output. It derives deployment
 * names and application URLs from the configured domain prefix and the source's default name.
 * Deploy and disconnect work is queued on the task executor, and the actual upload is left to
 * CBDeploymentRuntime.
 */
package com.intellij.javaee.cloudbees.cloud;

import com.intellij.javaee.cloudbees.agent.cloud.CBCloudAgent;
import com.intellij.javaee.cloudbees.agent.cloud.CBCloudAgentConfig;
import com.intellij.javaee.oss.JavaeeBundle;
import com.intellij.javaee.oss.agent.DeploymentDataImpl;
import com.intellij.javaee.util.ILogger;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.agent.util.CloudAgentBase;
import com.intellij.remoteServer.agent.util.CloudAgentCallback;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.CloudApplicationRuntimeImpl;
import com.intellij.remoteServer.util.CloudDeploymentNameProvider;
import com.intellij.remoteServer.util.CloudServerRuntimeInstance;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CBServerRuntimeInstance
    extends CloudServerRuntimeInstance<CBDeploymentConfiguration, CBCloudAgent, CBServerConfiguration> {
  private static final Logger LOG = Logger.getInstance(CBServerRuntimeInstance.class);

  private static final String SPECIFICS_MODULE_NAME = "CloudBeesSrv";
  private static final String SPECIFICS_JAR_PATH = "specifics/cloudBeesSpecifics.jar";

  public CBServerRuntimeInstance(@NotNull CBServerConfiguration configuration,
                                 @NotNull ServerTaskExecutor asyncTasksExecutor,
                                 @NotNull List<File> agentFiles)
    throws Exception {
    // The base class receives the agent interface and the implementation's class name as a string,
    // together with the module name and jar path above, plus DeploymentDataImpl and ILogger as
    // extra classes.
    super(configuration, asyncTasksExecutor, agentFiles, Arrays.asList(DeploymentDataImpl.class, ILogger.class),
          SPECIFICS_MODULE_NAME, SPECIFICS_JAR_PATH,
          CBCloudAgent.class, "com.intellij.javaee.cloudbees.agent.cloud.CBCloudAgentImpl");
  }

  @Override
  public void connect(final ServerConnector.ConnectionCallback<CBDeploymentConfiguration> callback) {
    // The server configuration is cast to CBCloudAgentConfig, so it must implement that interface
    // or connect throws ClassCastException; a successful connection reports this instance to the
    // callback, and agent debug messages and exceptions go to LOG at debug level.
    getAgent().connect((CBCloudAgentConfig)getConfiguration(), new CloudAgentCallback() {
                         @Override
                         public void connected() {
                           callback.connected(CBServerRuntimeInstance.this);
                         }

                         @Override
                         public void errorOccurred(String errorMessage) {
                           callback.errorOccurred(errorMessage);
                         }
                       }, new CloudAgentLogger() {
                         @Override
                         public void debugEx(Exception e) {
                           LOG.debug(e);
                         }

                         @Override
                         public void debug(String message) {
                           LOG.debug(message);
                         }
                       },
                       getAgentTaskExecutor());
  }

  @NotNull
  @Override
  public String getDeploymentName(@NotNull DeploymentSource source) {
    // For example, domain prefix "acme" and a source whose default name is "my_app" give
    // "acme/my-app".
    String result = getConfiguration().getDomainPrefix() + "/" + getApplicationName(source);
    return result;
  }

  private static String getApplicationName(DeploymentSource source) {
    // Underscores become hyphens, so "my_app" becomes "my-app"; deploy uses the same name in the
    // URL, which keeps the deployment name and host consistent.
    return CloudDeploymentNameProvider.DEFAULT_NAME_PROVIDER.getDeploymentName(source).replace('_', '-');
  }

  @Override
  public void deploy(@NotNull final DeploymentTask<CBDeploymentConfiguration> task,
                     @NotNull final DeploymentLogManager logManager,
                     @NotNull final ServerRuntimeInstance.DeploymentOperationCallback callback) {
    final DeploymentSource deploymentSource = task.getSource();

    File source = deploymentSource.getFile();
    // A source with no file fails at once through the callback with a localized message, and
    // nothing is submitted to the executor.
    if (source == null) {
      callback.errorOccurred(JavaeeBundle.getText("ServerInstance.invalid.deployment.source", deploymentSource.getPresentableName()));
      return;
    }

    final String deploymentName = getDeploymentName(deploymentSource);
    final String appUrl = "http://" + getApplicationName(deploymentSource) + "." + getConfiguration().getDomainPrefix() + ".cloudbees.net";
    // The runtime is built and deployed on the task executor, not the caller's thread; the same
    // callback is handed to submit as well as to deploy.
    getTaskExecutor().submit(() -> {
      CBDeploymentRuntime deploymentRuntime =
        new CBDeploymentRuntime(getTaskExecutor(), getAgent(), deploymentName, appUrl, task, logManager);
      deploymentRuntime.deploy(callback);
    }, callback);
  }

  @Override
  public void disconnect() {
    // Disconnect is queued on the same executor as deployments, so it runs after work already
    // submitted there rather than blocking the caller.
    getTaskExecutor().submit(() -> getAgent().disconnect());
  }

  @Override
  protected CloudApplicationRuntime createApplicationRuntime(CloudRemoteApplication application) {
    // The agent is cast to CloudAgentBase, so the loaded agent implementation must extend that
    // class for application runtimes to be created.
    return new CloudApplicationRuntimeImpl(getTaskExecutor(), (CloudAgentBase)getAgent(), application);
  }
}
