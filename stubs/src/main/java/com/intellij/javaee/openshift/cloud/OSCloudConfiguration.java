// Stand-in for the host: the settings of an OpenShift server.
package com.intellij.javaee.openshift.cloud;

import com.intellij.remoteServer.configuration.ServerConfiguration;

public class OSCloudConfiguration extends ServerConfiguration {
  public boolean isOS3() {
    return true;
  }
}
