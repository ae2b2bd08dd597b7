// Stand-in for the host: the run configuration type that deploys to one kind of server.
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class DeployToServerConfigurationType implements ConfigurationType {
  private final ServerType<?> myServerType;
  private final ConfigurationFactory myFactory = new ConfigurationFactory(this) {
    @Override
    public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
      return new DeployToServerRunConfiguration<>(project, getType());
    }
  };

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

  /** Makes this type's configurations: deploy configurations with no server, source or settings set. */
  public @NotNull ConfigurationFactory getFactory() {
    return myFactory;
  }
}
