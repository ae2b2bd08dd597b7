// Stand-in for the host: a Java EE server integration.
package com.intellij.javaee.oss.server;

import com.intellij.javaee.oss.descriptor.JavaeeDescriptorsManager;

public abstract class JavaeeIntegration {
  private JavaeeDescriptorsManager myDescriptorsManager;

  public synchronized JavaeeDescriptorsManager getDescriptorsManager() {
    if (myDescriptorsManager == null) {
      myDescriptorsManager = new JavaeeDescriptorsManager();
      collectDescriptors(myDescriptorsManager);
    }
    return myDescriptorsManager;
  }

  protected void collectDescriptors(JavaeeDescriptorsManager descriptorsManager) {
  }
}
