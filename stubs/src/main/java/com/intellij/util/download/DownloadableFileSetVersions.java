// Stand-in for the host: the versions of downloadable file sets that a description file lists (the program reads none of its members).
package com.intellij.util.download;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface DownloadableFileSetVersions<F extends DownloadableFileSetDescription> {
  /** Receives the versions once they are fetched, or why they could not be. */
  abstract class FileSetVersionsCallback<F extends DownloadableFileSetDescription> {
    public abstract void onSuccess(@NotNull List<? extends F> versions);

    public void onError(String errorMessage) {
    }
  }
}
