// Stand-in for the host: a deployment shown in the servers view.
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Deployment {
  @NotNull String getName();

  @Nullable DeploymentRuntime getRuntime();
}
