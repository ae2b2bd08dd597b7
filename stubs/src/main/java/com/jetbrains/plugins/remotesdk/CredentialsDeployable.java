// Stand-in for the host: a deployment target made from remote SDK credentials.
package com.jetbrains.plugins.remotesdk;

import com.intellij.remote.RemoteSdkCredentials;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import org.jetbrains.annotations.NotNull;

public class CredentialsDeployable extends Deployable {
  private RemoteSdkCredentials myCredentials;
  private String myId;

  public CredentialsDeployable(@NotNull RemoteSdkCredentials credentials) {
    myCredentials = credentials;
  }

  public void resetCredentials(@NotNull RemoteSdkCredentials credentials) {
    myCredentials = credentials;
  }

  public void setId(String id) {
    myId = id;
  }

  @Override
  public String getId() {
    return myId;
  }

  public void clearPasswordIfNotStored() {
  }
}
