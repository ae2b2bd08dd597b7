// Stand-in for the host: the SSH sessions of remote SDKs (none opens here).
package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkCredentials;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SdkSessionManager {
  private SdkSessionManager() {
  }

  /** An open SSH session to the SDK's host. */
  public static final class Session {
  }

  public static @NotNull Session checkConnectionAndGetSession(@Nullable Project project, @NotNull RemoteSdkCredentials credentials)
    throws ExecutionException, InterruptedException {
    throw new ExecutionException("Cannot connect to " + credentials + ": no SSH here");
  }
}
