// Stand-in for the host: the settings of an OpenShift deployment.
package com.intellij.javaee.openshift.cloud;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;

public class OSDeploymentConfiguration extends DeploymentConfiguration {
}
