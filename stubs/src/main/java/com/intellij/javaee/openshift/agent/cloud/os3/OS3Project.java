// Stand-in for the host: an OpenShift 3 project as the agent reports it.
package com.intellij.javaee.openshift.agent.cloud.os3;

public interface OS3Project {
  String getName();
}
