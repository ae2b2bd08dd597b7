// Stand-in for the host: the run configuration type that deploys to one kind of server.
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class DeployToServerConfigurationType implements ConfigurationType {
  private final ServerType<?> myServerType;

  public DeployToServerConfigurationType(ServerType<?> serverType) {
    myServerType = serverType;
  }

  @Override
  public String getDisplayName() {
    return myServerType.getPresentableName() + " Deployment";
  }

  @Override
  public String getConfigurationTypeDescription() {
    return getDisplayName();
  }

  @Override
  public Icon getIcon() {
    return myServerType.getIcon();
  }

  @Override
  public @NotNull String getId() {
    return myServerType.getId() + "-deploy";
  }
}
