// Stand-in for the host: the log panes of a deployment.
package com.intellij.remoteServer.runtime.deployment;

public interface DeploymentLogManager {
}
