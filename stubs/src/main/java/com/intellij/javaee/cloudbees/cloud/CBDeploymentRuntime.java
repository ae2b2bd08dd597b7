// Stand-in for the host: a CloudBees deployment driven through the agent (no agent is here).
package com.intellij.javaee.cloudbees.cloud;

import com.intellij.javaee.cloudbees.agent.cloud.CBCloudAgent;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;

public class CBDeploymentRuntime extends DeploymentRuntime {
  public CBDeploymentRuntime(ServerTaskExecutor taskExecutor, CBCloudAgent agent, String deploymentName, String applicationUrl,
                             DeploymentTask<CBDeploymentConfiguration> task, DeploymentLogManager logManager) {
  }

  /**
   * This body is empty in this stub, so the callback is never invoked; the host deploys through
   * the agent and reports to the callback.
   */
  public void deploy(ServerRuntimeInstance.DeploymentOperationCallback callback) {
  }
}
