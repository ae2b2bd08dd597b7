// Stand-in for the host: the run configuration type of a Java EE server integration.
package com.intellij.javaee.oss.server;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.javaee.appServerIntegrations.AppServerIntegration;
import com.intellij.javaee.run.configuration.J2EEConfigurationFactory;
import com.intellij.javaee.run.configuration.J2EEConfigurationType;
import com.intellij.javaee.run.configuration.JavaCommandLineStartupPolicy;
import com.intellij.javaee.run.configuration.ServerModel;
import com.intellij.javaee.run.localRun.ExecutableObjectStartupPolicy;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public abstract class JavaeeConfigurationType extends J2EEConfigurationType {
  private final JavaeeIntegration myIntegration;

  protected JavaeeConfigurationType(JavaeeIntegration integration) {
    myIntegration = integration;
  }

  @Override
  public String getDisplayName() {
    return myIntegration.getName();
  }

  @Override
  public String getConfigurationTypeDescription() {
    return myIntegration.getName();
  }

  @Override
  public Icon getIcon() {
    return myIntegration.getIcon();
  }

  /** A configuration over the local or the remote model, started through the Java startup policy where the type has one. */
  @Override
  protected RunConfiguration createJ2EEConfigurationTemplate(ConfigurationFactory factory, Project project, boolean isLocal) {
    ServerModel model = isLocal ? createLocalModel() : createRemoteModel();
    J2EEConfigurationFactory configurations = J2EEConfigurationFactory.getInstance();
    return isJavaStartupPolicy()
           ? configurations.createJ2EERunConfiguration(factory, project, model, myIntegration, isLocal, createJavaStartupPolicy())
           : configurations.createJ2EERunConfiguration(factory, project, model, myIntegration, isLocal, createStartupPolicy());
  }

  @Override
  public AppServerIntegration getIntegration() {
    return myIntegration;
  }

  protected abstract @NotNull ServerModel createLocalModel();

  protected abstract @NotNull ServerModel createRemoteModel();

  protected abstract @NotNull ExecutableObjectStartupPolicy createStartupPolicy();

  protected boolean isJavaStartupPolicy() {
    return false;
  }

  protected JavaCommandLineStartupPolicy createJavaStartupPolicy() {
    return null;
  }
}
