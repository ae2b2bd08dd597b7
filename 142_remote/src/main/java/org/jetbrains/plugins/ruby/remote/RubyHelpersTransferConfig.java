/*
 * Lets the helpers transfer work with optional credentials. With null credentials the helpers path
 * is empty, nothing is deployed, the version counts as already checked and the setter does
 * nothing; otherwise each call goes to the credentials.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.remote.RemoteSdkCredentials;
import com.jetbrains.plugins.remotesdk.CredentialsDeployable;
import com.jetbrains.plugins.remotesdk.RemoteTransfer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RubyHelpersTransferConfig implements RemoteTransfer.HelpersTransferConfig {
  private RemoteSdkCredentials mySdkCredentials;

  public RubyHelpersTransferConfig(@Nullable RemoteSdkCredentials sdkCredentials) {
    mySdkCredentials = sdkCredentials;
  }

  @NotNull
  @Override
  public String getHelpersPath() {
    return mySdkCredentials != null ? mySdkCredentials.getHelpersPath() : "";
  }

  @Override
  public void createFileTransferConfig(@NotNull CredentialsDeployable deployable) {
    if (mySdkCredentials != null) {
      deployable.resetCredentials(mySdkCredentials);
    }
  }

  @Override
  public boolean isHelpersVersionChecked() {
    // Null credentials report true, so no version check is requested when there is nothing to
    // check against.
    return mySdkCredentials == null || mySdkCredentials.isHelpersVersionChecked();
  }

  @Override
  public void setHelpersVersionChecked(boolean checked) {
    if (mySdkCredentials != null) {
      mySdkCredentials.setHelpersVersionChecked(checked);
    }
  }
}
