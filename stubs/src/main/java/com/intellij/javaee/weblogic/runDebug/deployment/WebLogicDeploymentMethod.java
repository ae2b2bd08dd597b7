// Stand-in for the host: a way of deploying to WebLogic.
package com.intellij.javaee.weblogic.runDebug.deployment;

import com.intellij.javaee.deployment.DeploymentMethod;

public class WebLogicDeploymentMethod extends DeploymentMethod {
}
