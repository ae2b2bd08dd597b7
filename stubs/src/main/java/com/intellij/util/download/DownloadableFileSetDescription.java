// Stand-in for the host: a named set of files offered for download (a library version).
package com.intellij.util.download;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface DownloadableFileSetDescription {
  @NotNull String getName();

  /** The version of the set. */
  @NotNull String getVersionString();

  /** The files of the set. */
  @NotNull List<? extends DownloadableFileDescription> getFiles();
}
