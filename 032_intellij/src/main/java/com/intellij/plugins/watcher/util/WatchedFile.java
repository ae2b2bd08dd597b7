/*
 * Pairs one source file with the outputs a watcher makes from it: addUrl records each output URL
 * as a GeneratedFile, and its VirtualFile is filled in later through setFile once the file is
 * found.
 */
package com.intellij.plugins.watcher.util;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A source file and the output files a watcher makes from it: their URLs, and each file once it is found. */
public final class WatchedFile {
  private final VirtualFile mySourceFile;
  /**
   * Entries keep addUrl order, and a URL added twice gives two entries.
   */
  private final List<GeneratedFile> myGeneratedFiles = new ArrayList<>();

  public WatchedFile(@NotNull VirtualFile sourceFile) {
    mySourceFile = sourceFile;
  }

  @NotNull
  public VirtualFile getSourceFile() {
    return mySourceFile;
  }

  public void addUrl(@NotNull String url) {
    myGeneratedFiles.add(new GeneratedFile(url));
  }

  @NotNull
  public List<GeneratedFile> getGeneratedFiles() {
    // The view is read-only, but it still shows entries added later.
    return Collections.unmodifiableList(myGeneratedFiles);
  }

  public static final class GeneratedFile {
    private final String myUrl;
    /**
     * Volatile so a file set on one thread is seen on others; it stays null until found.
     */
    private volatile VirtualFile myFile;

    GeneratedFile(@NotNull String url) {
      myUrl = url;
    }

    @NotNull
    public String getUrl() {
      return myUrl;
    }

    @Nullable
    public VirtualFile getFile() {
      return myFile;
    }

    public void setFile(@Nullable VirtualFile file) {
      myFile = file;
    }
  }
}
