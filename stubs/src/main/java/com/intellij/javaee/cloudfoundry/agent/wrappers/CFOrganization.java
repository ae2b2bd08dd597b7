// Stand-in for the host: a Cloud Foundry organization and its space names.
package com.intellij.javaee.cloudfoundry.agent.wrappers;

public interface CFOrganization {
  String getName();

  String[] getSpaces();
}
