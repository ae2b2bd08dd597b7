// Stand-in for the host: the organizations and spaces the Cloud Foundry agent lists.
package com.intellij.javaee.cloudfoundry.agent.wrappers;

import java.util.List;

public interface CFSpacesDomain {
  List<CFOrganization> getOrganizations();
}
