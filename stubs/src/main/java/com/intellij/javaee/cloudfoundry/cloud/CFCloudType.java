// Stand-in for the host: the Cloud Foundry server type.
package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;

public class CFCloudType extends ServerType<CFServerConfiguration> {
  private static final CFCloudType INSTANCE = new CFCloudType();

  public CFCloudType() {
    super("cloudfoundry");
  }

  public static CFCloudType getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getPresentableName() {
    return "Cloud Foundry";
  }

  @Override
  public @NotNull CFServerConfiguration createDefaultConfiguration() {
    return new CFServerConfiguration();
  }
}
