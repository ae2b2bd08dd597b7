// Stand-in for the host: one queued transfer step of the deployment engine.
package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public abstract class TransferOperation {
  public String getProgressText(ExecutionContext context) {
    return "";
  }

  public String getDetailedText(ExecutionContext context) {
    return "";
  }

  public void execute(ExecutionContext context) throws FileSystemException {
  }

  public String getErrorMessage(ExecutionContext context, String reason) {
    return reason;
  }

  /** Follows a local move of a file this operation reads. */
  public void onLocalMove(FileObject oldFile, FileObject newFile) throws FileSystemException {
  }

  /** The path after its ancestor moved from one place to another (unchanged when no ancestor moved; no files here). */
  protected static String updateOnParentMove(String path, FileObject from, FileObject to, boolean caseSensitive) throws FileSystemException {
    return path;
  }

  /** Creates a remote folder. */
  public static class CreateFolder extends TransferOperation {
    public final WebServerConfig.RemotePath remotePath;

    public CreateFolder(WebServerConfig.RemotePath remotePath) {
      this.remotePath = remotePath;
    }
  }

  /** Uploads a local file. */
  public static class Copy extends TransferOperation {
    public final FileObject localFile;
    public final WebServerConfig.RemotePath remotePath;

    public Copy(FileObject localFile, WebServerConfig.RemotePath remotePath) {
      this.localFile = localFile;
      this.remotePath = remotePath;
    }
  }

  /** Moves a remote file, or uploads it when it cannot be moved. */
  public static class RemoteMoveOrUpload extends TransferOperation {
    public final String localPath;
    public final WebServerConfig.RemotePath oldRemotePath;
    public final WebServerConfig.RemotePath newRemotePath;
    public final boolean isDirectory;

    public RemoteMoveOrUpload(String localPath, WebServerConfig.RemotePath oldRemotePath, WebServerConfig.RemotePath newRemotePath,
                              boolean isDirectory) {
      this.localPath = localPath;
      this.oldRemotePath = oldRemotePath;
      this.newRemotePath = newRemotePath;
      this.isDirectory = isDirectory;
    }
  }

  /** Deletes a remote file or folder. */
  public static class Delete extends TransferOperation {
    public final WebServerConfig.RemotePath remotePath;
    public final boolean isDirectory;
    public final boolean quiet;

    public Delete(WebServerConfig.RemotePath remotePath, boolean isDirectory, boolean quiet) {
      this.remotePath = remotePath;
      this.isDirectory = isDirectory;
      this.quiet = quiet;
    }
  }
}
