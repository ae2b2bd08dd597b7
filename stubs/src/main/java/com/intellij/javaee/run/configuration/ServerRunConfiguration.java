// Stand-in for the host: an application-server run configuration: its server model and the server's home folder; a local
// one with a Java startup policy starts the policy's command line once the integration accepts the home.
package com.intellij.javaee.run.configuration;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.javaee.appServerIntegrations.AppServerIntegration;
import com.intellij.javaee.deployment.DeploymentSettings;
import com.intellij.javaee.oss.server.JavaeeIntegration;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerRunConfiguration implements RunConfiguration, CommonModel {
  private final ConfigurationFactory myFactory;
  private final Project myProject;
  private final ServerModel myServerModel;
  private final AppServerIntegration myIntegration;
  private final boolean myLocal;
  private final JavaCommandLineStartupPolicy myStartupPolicy;
  private String myServerHome = "";

  ServerRunConfiguration(ConfigurationFactory factory, Project project, ServerModel serverModel, AppServerIntegration integration,
                         boolean isLocal, @Nullable JavaCommandLineStartupPolicy startupPolicy) {
    myFactory = factory;
    myProject = project;
    myServerModel = serverModel;
    myIntegration = integration;
    myLocal = isLocal;
    myStartupPolicy = startupPolicy;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public ConfigurationType getType() {
    return myFactory == null ? null : myFactory.getType();
  }

  @Override
  public ServerModel getServerModel() {
    return myServerModel;
  }

  /** No artifacts are chosen for deployment here. */
  @Override
  public DeploymentSettings getDeploymentSettings() {
    return null;
  }

  /** The folder the application server is installed in, as chosen in the configuration's settings. */
  public void setServerHome(@NotNull String serverHome) {
    myServerHome = serverHome;
  }

  /** Refused when the integration does not accept the server home. */
  public void checkConfiguration() throws RuntimeConfigurationException {
    if (myIntegration instanceof JavaeeIntegration) {
      try {
        ((JavaeeIntegration)myIntegration).checkValidServerHome(myServerHome, null);
      }
      catch (Exception e) {
        throw new RuntimeConfigurationError("Invalid server home: " + e.getMessage());
      }
    }
  }

  /** A local configuration with a Java startup policy starts the policy's command line; others start nothing from here. */
  @Override
  public @Nullable RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    if (!myLocal || myStartupPolicy == null) return null;
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor anyExecutor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        return new DefaultExecutionResult(null, new OSProcessHandler(myStartupPolicy.createCommandLine(myServerHome)));
      }
    };
  }
}
