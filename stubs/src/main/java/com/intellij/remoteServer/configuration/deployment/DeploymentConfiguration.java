// Stand-in for the host: the settings of a deployment.
package com.intellij.remoteServer.configuration.deployment;

public abstract class DeploymentConfiguration {
}
