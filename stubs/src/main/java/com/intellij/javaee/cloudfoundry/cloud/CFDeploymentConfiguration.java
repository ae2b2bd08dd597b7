// Stand-in for the host: the settings of a Cloud Foundry deployment.
package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;

public class CFDeploymentConfiguration extends DeploymentConfiguration {
}
