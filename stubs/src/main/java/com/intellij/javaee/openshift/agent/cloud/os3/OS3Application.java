// Stand-in for the host: an OpenShift 3 application as the agent reports it.
package com.intellij.javaee.openshift.agent.cloud.os3;

public interface OS3Application {
  String getName();

  /** The resource descriptor, as JSON. */
  String getDescriptor();
}
