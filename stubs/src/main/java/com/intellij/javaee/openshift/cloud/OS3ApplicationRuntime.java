// Stand-in for the host: the runtime of an OpenShift 3 deployment.
package com.intellij.javaee.openshift.cloud;

import com.intellij.javaee.openshift.agent.cloud.os3.OS3Application;
import com.intellij.remoteServer.util.CloudApplicationRuntime;

public abstract class OS3ApplicationRuntime<T extends OS3Application> extends CloudApplicationRuntime {
  public abstract T getApplication();
}
