// Stand-in for the host: copies folders to and from a remote machine with rsync (not available here).
package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.remote.RemoteSdkCredentials;

public final class RSyncUtil {
  public static boolean canUseRSync() {
    return false;
  }

  public static void uploadWithRSync(String localPath, String remotePath, RemoteSdkCredentials credentials, ProgressIndicator indicator)
    throws ExecutionException {
  }

  public static void downloadWithRSync(String localPath, String remotePath, RemoteSdkCredentials credentials, ProgressIndicator indicator)
    throws ExecutionException {
  }
}
