// Stand-in for the host: the runtime of one deployment.
package com.intellij.remoteServer.runtime.deployment;

public abstract class DeploymentRuntime {
}
