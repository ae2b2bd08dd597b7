// Stand-in for the host: the runtime of an application on a cloud server.
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;

public abstract class CloudApplicationRuntime extends DeploymentRuntime {
  /** The name its deployment is listed by. */
  public abstract String getApplicationName();
}
