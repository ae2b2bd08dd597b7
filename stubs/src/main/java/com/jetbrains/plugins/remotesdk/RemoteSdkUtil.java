// Stand-in for the host: starts processes of remote SDKs over SSH (none starts here).
package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.jetbrains.plugins.remotesdk.transport.JschProcess;
import org.jetbrains.annotations.NotNull;

public final class RemoteSdkUtil {
  private RemoteSdkUtil() {
  }

  public static @NotNull JschProcess createRemoteProcess(@NotNull SdkSessionManager.Session session, @NotNull GeneralCommandLine commandLine,
                                                         boolean allocatePty, boolean askForSudo, boolean closeSessionOnExit)
    throws ExecutionException {
    throw new ExecutionException("No SSH here");
  }
}
