// Stand-in for the host: the deployment engine's helpers.
package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileSystemException;

public final class PublishUtils {
  /** Whether the error is a failed log-in (not recognised here). */
  public static boolean isAuthFail(FileSystemException e) {
    return false;
  }
}
