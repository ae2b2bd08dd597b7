/*
 * Declares file operations between the local machine and a remote Node environment: listing,
 * copying, fetching, deleting, making directories and staging temporary files, each able to fail
 * with IOException.
 */
package com.intellij.javascript.nodejs;

import com.intellij.util.ThrowableConsumer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface NodeRemoteTransfer {
  List<String> listDirectoryContents(@NotNull final String directory) throws IOException;
  void copy(@NotNull final String srcDir, @NotNull final Set<String> fileNames, @NotNull final String tgtDir) throws IOException;
  void fetch(@NotNull final String localDir, @NotNull final Set<String> fileNames, @NotNull String remoteDir) throws IOException;
  void fetch(@NotNull final String remotePath, @NotNull final String localPath) throws IOException;
  String copyToRemoteTmpFile(@NotNull final String localPath, final String prefix, final String suffix) throws IOException;
  String getPathForTempFile(@NotNull final String pathToIndex, final String prefix) throws IOException;
  /**
   * Passes this transfer to a consumer for work under the given remote path; any grouping is left
   * to implementations.
   */
  void grouped(@NotNull final String pathInRemote, @NotNull final ThrowableConsumer<NodeRemoteTransfer, IOException> consumer) throws IOException;
  String getCurrentDir() throws IOException;
  void deleteRemote(@NotNull final String path) throws IOException;
  void delete(@NotNull final String localDir, @NotNull final HashSet<String> fileNames) throws IOException;
  boolean mkDir(@NotNull final String path, final String dirName) throws IOException;
}
