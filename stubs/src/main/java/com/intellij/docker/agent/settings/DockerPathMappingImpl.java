// Stand-in for the host: a path of the Docker virtual machine mapped to a local path.
package com.intellij.docker.agent.settings;

public class DockerPathMappingImpl {
  private String myVirtualMachinePath;
  private String myLocalPath;

  public String getVirtualMachinePath() {
    return myVirtualMachinePath;
  }

  public void setVirtualMachinePath(String virtualMachinePath) {
    myVirtualMachinePath = virtualMachinePath;
  }

  public String getLocalPath() {
    return myLocalPath;
  }

  public void setLocalPath(String localPath) {
    myLocalPath = localPath;
  }
}
