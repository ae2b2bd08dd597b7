// Stand-in for the host: the deploy run configuration type of each server type.
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.remoteServer.ServerType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeployToServerConfigurationTypesRegistrar {
  private static final Map<ServerType<?>, DeployToServerConfigurationType> ourTypes = new ConcurrentHashMap<>();

  private DeployToServerConfigurationTypesRegistrar() {
  }

  public static DeployToServerConfigurationType getDeployConfigurationType(ServerType<?> serverType) {
    return ourTypes.computeIfAbsent(serverType, DeployToServerConfigurationType::new);
  }
}
