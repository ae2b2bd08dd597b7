// Stand-in for the host: what is deployed (a file, an artifact, an image...).
package com.intellij.remoteServer.configuration.deployment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public interface DeploymentSource {
  @Nullable File getFile();

  @NotNull String getPresentableName();
}
