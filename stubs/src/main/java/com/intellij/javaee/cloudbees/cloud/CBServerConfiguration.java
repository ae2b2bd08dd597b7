// Stand-in for the host: the settings of a CloudBees server.
package com.intellij.javaee.cloudbees.cloud;

import com.intellij.javaee.cloudbees.agent.cloud.CBCloudAgentConfig;
import com.intellij.remoteServer.configuration.ServerConfiguration;

public class CBServerConfiguration extends ServerConfiguration implements CBCloudAgentConfig {
  private String myDomainPrefix = "";

  public String getDomainPrefix() {
    return myDomainPrefix;
  }

  public void setDomainPrefix(String domainPrefix) {
    myDomainPrefix = domainPrefix;
  }
}
