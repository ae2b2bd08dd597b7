// Stand-in for the host: connects a debugger to a deployment.
package com.intellij.remoteServer.runtime.deployment.debug;

import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import org.jetbrains.annotations.NotNull;

public abstract class DebugConnector<D, R extends DeploymentRuntime> {
  public abstract @NotNull DebuggerLauncher<D> getLauncher();

  public abstract @NotNull D getConnectionData(@NotNull R runtime) throws DebugConnectionDataNotAvailableException;
}
