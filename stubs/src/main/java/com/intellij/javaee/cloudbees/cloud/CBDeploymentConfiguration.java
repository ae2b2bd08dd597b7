// Stand-in for the host: the settings of a CloudBees deployment.
package com.intellij.javaee.cloudbees.cloud;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;

public class CBDeploymentConfiguration extends DeploymentConfiguration {
}
