/*
 * Binds the shared Cloud Foundry runtime base to the CFCloudAgentV2 agent, with its own specifics
 * module name and implementation class. It exposes only the agent's spaces domain.
 */
package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.javaee.cloudfoundry.agent.cloud.CFCloudAgentV2;
import com.intellij.javaee.cloudfoundry.agent.wrappers.CFSpacesDomain;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CFServerRuntimeInstanceV2 extends CFServerRuntimeInstanceBase<CFCloudAgentV2> {
  private static final String SPECIFICS_MODULE_NAME = "CloudFoundrySrv2";

  public CFServerRuntimeInstanceV2(CFServerConfiguration configuration, ServerTaskExecutor tasksExecutor, @NotNull List<File> libraryFiles) throws Exception {
    super(configuration, tasksExecutor, libraryFiles, SPECIFICS_MODULE_NAME, CFCloudAgentV2.class, "com.intellij.javaee.cloudfoundry.agent.cloud.CFCloudAgentV2Impl");
  }

  public CFSpacesDomain getSpacesDomain() throws ServerRuntimeException {
    // As in the V1 getters, the agent call runs inside the agent task executor. Its result is
    // returned, and failures surface as ServerRuntimeException.
    return getAgentTaskExecutor().execute(() -> getAgent().getSpacesDomain());
  }

}
