// Stand-in for the host: the result of parsing "docker run" options.
package com.intellij.docker.cli;

import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;

public interface DockerParseCliCallback extends ServerRuntimeInstance.RemoteOperationCallback {
  void succeeded(DockerAgentContainerConfig config);
}
