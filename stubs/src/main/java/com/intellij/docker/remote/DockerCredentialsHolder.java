// Stand-in for the host: the Docker server and image of a Docker remote interpreter.
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;

public class DockerCredentialsHolder {
  private DockerCloudConfiguration myAccount;
  private String myImageName;

  public DockerCloudConfiguration getAccount() {
    return myAccount;
  }

  public void setAccount(DockerCloudConfiguration account) {
    myAccount = account;
  }

  public String getImageName() {
    return myImageName;
  }

  public void setImageName(String imageName) {
    myImageName = imageName;
  }
}
