package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.CloudServerRuntimeInstance;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Common base of the Cloud Foundry V1 and V2 runtimes: the agent of the given interface is created
 * from its implementation class name.
 */
public class CFServerRuntimeInstanceBase<A> extends CloudServerRuntimeInstance<CFDeploymentConfiguration, A, CFServerConfiguration> {
  public CFServerRuntimeInstanceBase(CFServerConfiguration configuration, ServerTaskExecutor tasksExecutor,
                                     @NotNull List<File> libraryFiles, String specificsModuleName,
                                     Class<A> agentInterface, String agentClassName) throws Exception {
    super(configuration, tasksExecutor, libraryFiles, Collections.emptyList(), specificsModuleName, null,
          agentInterface, agentClassName);
  }
}
