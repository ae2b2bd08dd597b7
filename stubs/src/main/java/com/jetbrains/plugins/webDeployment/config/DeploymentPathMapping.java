// Stand-in for the host: a local folder and the server path it is deployed to.
package com.jetbrains.plugins.webDeployment.config;

public class DeploymentPathMapping {
  public String getDeployPath() {
    return "";
  }

  public WebServerConfig.RemotePath mapToDeployPath(String localPath, WebServerConfig server) {
    return null;
  }

  private String myLocalPath;
  private String myDeployPath;

  public void setDeployPath(String deployPath) {
    myDeployPath = deployPath;
  }

  public void setLocalPath(String localPath) {
    myLocalPath = localPath;
  }
}
