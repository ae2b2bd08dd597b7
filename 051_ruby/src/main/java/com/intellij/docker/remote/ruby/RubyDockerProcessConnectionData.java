/*
 * Copies the Docker account and image name out of a credentials holder when constructed, then
 * serves them through getters.
 */
package com.intellij.docker.remote.ruby;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.DockerCredentialsHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;

/**
 * The Docker server and image a Docker Ruby SDK runs its processes with.
 */
public class RubyDockerProcessConnectionData {
  private final DockerCloudConfiguration myAccount;
  private final String myImage;

  /**
   * Both values are read once here, so later changes to the credentials holder are not seen by
   * this object.
   */
  public RubyDockerProcessConnectionData(@NotNull RubyRemoteSdkAdditionalData data, @NotNull DockerCredentialsHolder credentials) {
    myAccount = credentials.getAccount();
    myImage = credentials.getImageName();
  }

  public DockerCloudConfiguration getAccount() {
    return myAccount;
  }

  public String getImage() {
    return myImage;
  }
}
