// Stand-in for the host: the additional data of an SDK reached over a remote connection.
package com.intellij.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RemoteSdkAdditionalData<T extends RemoteSdkCredentials> extends SdkAdditionalData, RemoteSdkProperties {
  @NotNull RemoteConnectionCredentialsWrapper connectionCredentials();

  String getHelpersPath();

  T getRemoteSdkCredentials(@Nullable Project project, boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException;

  @NotNull String getConnectionCredentialId();

  /**
   * This stub gives a null default, while in the host the method has no default and each
   * implementation gives its connection type.
   */
  default CredentialsType<?> getRemoteConnectionType() {
    return null;
  }
}
