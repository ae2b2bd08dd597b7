// Stand-in for the host: an application on a cloud server, driven through the agent.
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.agent.util.CloudAgentBase;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;

public class CloudApplicationRuntimeImpl extends CloudApplicationRuntime {
  private final String myApplicationName;

  public CloudApplicationRuntimeImpl(ServerTaskExecutor taskExecutor, CloudAgentBase agent, CloudRemoteApplication application) {
    myApplicationName = application.getName();
  }

  @Override
  public String getApplicationName() {
    return myApplicationName;
  }
}
