// Stand-in for the host: the deployment manager (no server integration here, so no provider).
package com.intellij.j2ee.openapi.ex;

import com.intellij.javaee.deployment.DeploymentProvider;
import com.intellij.javaee.run.configuration.CommonModel;

public class DeploymentManagerEx {
  public static DeploymentProvider getProvider(CommonModel model) {
    return null;
  }
}
