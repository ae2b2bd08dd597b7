/*
 * Binds the shared Cloud Foundry runtime base to the CFCloudAgentV1 agent. It exposes that agent's
 * services and app-services domains. Each getter and setter runs its agent call through the base's
 * agent task executor instead of calling the agent directly.
 */
package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.javaee.cloudfoundry.agent.cloud.CFCloudAgentV1;
import com.intellij.javaee.cloudfoundry.agent.service.CFAppServicesDomain;
import com.intellij.javaee.cloudfoundry.agent.service.CFServicesDomain;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CFServerRuntimeInstanceV1 extends CFServerRuntimeInstanceBase<CFCloudAgentV1> {
  /**
   * This differs from the V2 runtime's module name, which keeps the two agent versions' specifics
   * apart.
   */
  private static final String SPECIFICS_MODULE_NAME = "CloudFoundrySrv";

  public CFServerRuntimeInstanceV1(CFServerConfiguration configuration, ServerTaskExecutor tasksExecutor, @NotNull List<File> libraryFiles) throws Exception {
    // The implementation is named by a string, not a class literal, so the compiler does not check
    // it.
    super(configuration, tasksExecutor, libraryFiles, SPECIFICS_MODULE_NAME, CFCloudAgentV1.class, "com.intellij.javaee.cloudfoundry.agent.cloud.CFCloudAgentV1Impl");
  }

  public CFServicesDomain getServicesDomain() throws ServerRuntimeException {
    return getAgentTaskExecutor().execute(() -> getAgent().getServicesDomain());
  }

  public CFAppServicesDomain getAppServicesDomain() throws ServerRuntimeException {
    return getAgentTaskExecutor().execute(() -> getAgent().getAppServicesDomain());
  }

  public void setAppServicesDomain(CFAppServicesDomain appServicesDomain) throws ServerRuntimeException {
    getAgentTaskExecutor().execute(() -> {
      getAgent().setAppServicesDomain(appServicesDomain);
      // The executor returns a value, so this setter's lambda yields null, and the caller discards
      // it.
      return null;
    });
  }
}
