// Stand-in for the host: a connected OpenShift 3 server (its agent is not here).
package com.intellij.javaee.openshift.cloud;

import com.intellij.javaee.openshift.agent.cloud.os3.OS3Project;
import com.intellij.javaee.openshift.agent.cloud.os3.OS3ProjectRequestConfigImpl;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.CloudServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class OS3ServerRuntimeInstance extends CloudServerRuntimeInstance<OSDeploymentConfiguration, Object, OSCloudConfiguration> {
  public OS3ServerRuntimeInstance(OSCloudConfiguration configuration, ServerTaskExecutor taskExecutor, List<File> libraries)
    throws Exception {
    super(configuration, taskExecutor, libraries, Collections.emptyList(), null, null, Object.class, null);
  }

  /**
   * Empty in this stub, unlike the host, which lists the connected server's projects.
   */
  public List<OS3Project> getProjects() throws ServerRuntimeException {
    return Collections.emptyList();
  }

  public void createProject(OS3ProjectRequestConfigImpl requestConfig) {
  }
}
