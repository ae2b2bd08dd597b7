// Stand-in for the host: the Cloud Foundry V1 agent (it runs in the agent class loader, which is not here).
package com.intellij.javaee.cloudfoundry.agent.cloud;

import com.intellij.javaee.cloudfoundry.agent.service.CFAppServicesDomain;
import com.intellij.javaee.cloudfoundry.agent.service.CFServicesDomain;

public interface CFCloudAgentV1 {
  CFServicesDomain getServicesDomain();

  CFAppServicesDomain getAppServicesDomain();

  void setAppServicesDomain(CFAppServicesDomain domain);
}
