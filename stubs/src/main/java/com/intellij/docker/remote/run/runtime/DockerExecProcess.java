// Stand-in for the host: a process running in a container (no container is reachable here).
package com.intellij.docker.remote.run.runtime;

import com.intellij.remote.RemoteSdkException;

public abstract class DockerExecProcess extends Process {
  public static final class Factory {
    private Factory() {
    }

    public static DockerExecProcess newProcess(Object applicationRuntime, boolean removeOnExit) throws RemoteSdkException {
      throw new RemoteSdkException("No Docker engine is reachable here");
    }

    public static DockerExecProcess startProcessWithRemove(Object applicationRuntime) throws RemoteSdkException {
      throw new RemoteSdkException("No Docker engine is reachable here");
    }

    public static DockerExecProcess startProcessWithRemove(Object dockerRuntime, Object deploymentConfig) throws RemoteSdkException {
      throw new RemoteSdkException("No Docker engine is reachable here");
    }
  }
}
