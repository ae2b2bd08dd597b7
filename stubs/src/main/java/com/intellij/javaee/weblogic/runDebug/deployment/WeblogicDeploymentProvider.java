// Stand-in for the host: deploys to WebLogic; its deployment methods.
package com.intellij.javaee.weblogic.runDebug.deployment;

public class WeblogicDeploymentProvider {
  public static final WebLogicDeploymentMethod DEPLOYER = new WebLogicDeploymentMethod();
}
