// Stand-in for the host: the run configuration type of a Java EE server integration.
package com.intellij.javaee.oss.server;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.javaee.run.configuration.JavaCommandLineStartupPolicy;
import com.intellij.javaee.run.configuration.ServerModel;
import com.intellij.javaee.run.localRun.ExecutableObjectStartupPolicy;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public abstract class JavaeeConfigurationType implements ConfigurationType {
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
