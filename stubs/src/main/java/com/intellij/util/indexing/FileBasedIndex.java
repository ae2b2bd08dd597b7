// Stand-in for the host: the file-based index service; this host indexes nothing.
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileBasedIndex {
  private static final FileBasedIndex INSTANCE = new FileBasedIndex();

  public static @org.jetbrains.annotations.NotNull FileBasedIndex getInstance() {
    return INSTANCE;
  }

  /** The value a single-entry index holds for the file; none here. */
  public <V> @org.jetbrains.annotations.Nullable V getSingleEntryIndexData(@org.jetbrains.annotations.NotNull ID<Integer, V> id,
                                                                           @org.jetbrains.annotations.NotNull VirtualFile file,
                                                                           @org.jetbrains.annotations.NotNull Project project) {
    return null;
  }

  /** Which files an index reads. */
  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(@org.jetbrains.annotations.NotNull VirtualFile file);
  }
}
