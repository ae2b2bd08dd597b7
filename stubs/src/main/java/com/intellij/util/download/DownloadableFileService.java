// Stand-in for the host: the download framework's service; here it reads no description file and lists no versions.
package com.intellij.util.download;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.URL;

public class DownloadableFileService {
  private static final DownloadableFileService INSTANCE = new DownloadableFileService();

  public static @NotNull DownloadableFileService getInstance() {
    return INSTANCE;
  }

  /** The file set versions described by the group's description files: none here. */
  public @NotNull <F extends DownloadableFileSetDescription> DownloadableFileSetVersions<F> createFileSetVersions(@Nullable String groupId,
                                                                                                                 URL @NotNull ... localUrls) {
    return new DownloadableFileSetVersions<F>() {
    };
  }
}
