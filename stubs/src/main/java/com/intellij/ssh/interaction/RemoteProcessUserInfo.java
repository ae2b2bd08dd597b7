// Stand-in for the host: answers the SSH library's prompts (nobody to ask here: every prompt is declined).
package com.intellij.ssh.interaction;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.remote.RemoteCredentials;
import com.jcraft.jsch.UserInfo;
import org.jetbrains.annotations.Nullable;

public class RemoteProcessUserInfo implements UserInfo {
  public RemoteProcessUserInfo(Object connectionOwner, RemoteCredentials credentials, @Nullable ProgressIndicator indicator) {
  }

  @Override
  public String getPassphrase() {
    return null;
  }

  @Override
  public String getPassword() {
    return null;
  }

  @Override
  public boolean promptPassword(String message) {
    return false;
  }

  @Override
  public boolean promptPassphrase(String message) {
    return false;
  }

  @Override
  public boolean promptYesNo(String message) {
    // Answering no here makes JSch reject an unknown or changed host key.
    return false;
  }

  @Override
  public void showMessage(String message) {
  }
}
