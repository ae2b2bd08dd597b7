// Stand-in for the host: an admin server reached through an agent (no server here: starting does nothing).
package com.intellij.javaee.oss.admin;

import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.oss.agent.AgentProxyFactory;
import com.intellij.javaee.oss.agent.ParametersMap;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.List;

public abstract class JavaeeAgentAdminServerBase {
  protected JavaeeAgentAdminServerBase(AgentProxyFactory agentProxyFactory, List<File> libraries, List<File> excludedLibraries,
                                       String specificsModuleName, String specificsJarPath, String agentClassName) throws Exception {
  }

  /**
   * Connects nothing in this stub, unlike the host's class, which reaches the admin server through
   * the agent.
   */
  public void start(String host, int port, String username, String password, JavaeeAdminStartCallback callback) throws Exception {
  }

  protected abstract @NotNull String getDeploymentName(DeploymentModel deployment, File source);

  protected void setupInitParameters(ParametersMap initParameters) {
  }

  protected void setupDeployParameters(DeploymentModel deployment, File source, ParametersMap deployParameters) throws Exception {
  }
}
