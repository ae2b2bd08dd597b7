// Stand-in for the host: path helpers of the deployment support.
package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileObject;

public final class DeploymentPathUtils {
  /** Joins a parent path and a name with one slash. */
  public static String join(String parent, String name) {
    if (parent.isEmpty()) return name;
    return parent.endsWith("/") ? parent + name : parent + "/" + name;
  }

  /** The local file as the transfer engine sees it (no engine here). */
  public static FileObject getLocalFile(String path) {
    return null;
  }

  /** Lists the uploads a local file or folder needs (no engine here: none). */
  public static ErrorsAndExclusions processOutgoing(FileObject source, java.util.List<TransferOperation> operations, ExecutionContext context)
    throws org.apache.commons.vfs2.FileSystemException {
    return new ErrorsAndExclusions();
  }

  /** Problems met while listing files to upload. */
  public static class ErrorsAndExclusions {
    private final java.util.List<String> myReadOnlyErrors = new java.util.ArrayList<>();
    private final java.util.List<String> myReadOnlyPaths = new java.util.ArrayList<>();

    public java.util.List<String> getReadOnlyErrors() {
      return myReadOnlyErrors;
    }

    public java.util.List<String> getReadOnlyPaths() {
      return myReadOnlyPaths;
    }

    public void addAll(ErrorsAndExclusions other) {
      myReadOnlyErrors.addAll(other.myReadOnlyErrors);
      myReadOnlyPaths.addAll(other.myReadOnlyPaths);
    }
  }

  /** The operations that bring the remote counterpart of the local file here (none here). */
  public static ErrorsAndExclusions processIncoming(FileObject local, ExecutionContext context, java.util.List<TransferOperation> operations)
    throws org.apache.commons.vfs2.FileSystemException {
    return new ErrorsAndExclusions();
  }
}
