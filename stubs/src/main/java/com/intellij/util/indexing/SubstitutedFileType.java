// Stand-in for the host: a file type that a language substitutor put in place of the registered one; none are substituted here.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SubstitutedFileType implements FileType {
  private final FileType myFileType;

  private SubstitutedFileType(@NotNull FileType fileType) {
    myFileType = fileType;
  }

  /** The file's type after substitution: the given type, as nothing substitutes here. */
  public static @NotNull FileType substituteFileType(@NotNull VirtualFile file, @Nullable FileType fileType, @Nullable Project project) {
    return fileType;
  }

  public @NotNull FileType getFileType() {
    return myFileType;
  }

  @Override
  public @NotNull String getName() {
    return myFileType.getName();
  }
}
