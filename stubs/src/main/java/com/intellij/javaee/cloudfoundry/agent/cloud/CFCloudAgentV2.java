// Stand-in for the host: the Cloud Foundry V2 agent (it runs in the agent class loader, which is not here).
package com.intellij.javaee.cloudfoundry.agent.cloud;

import com.intellij.javaee.cloudfoundry.agent.wrappers.CFSpacesDomain;

public interface CFCloudAgentV2 {
  CFSpacesDomain getSpacesDomain();
}
