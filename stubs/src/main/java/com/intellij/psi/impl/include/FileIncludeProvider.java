// Stand-in for the host: a language's source of includes for the include index (which paths a file names and how one resolves).
package com.intellij.psi.impl.include;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.Consumer;
import com.intellij.util.indexing.FileContent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FileIncludeProvider {
  public abstract @NotNull String getId();

  public abstract boolean acceptFile(@NotNull VirtualFile file);

  public abstract void registerFileTypesUsedForIndexing(@NotNull Consumer<? super FileType> fileTypeSink);

  public abstract FileIncludeInfo @NotNull [] getIncludeInfos(@NotNull FileContent content);

  public @Nullable PsiFileSystemItem resolveIncludedFile(@NotNull FileIncludeInfo info, @NotNull PsiFile context) {
    return null;
  }

  public String getIncludeName(@NotNull PsiFile file, @NotNull String originalName) {
    return originalName;
  }

  public int getVersion() {
    return 0;
  }
}
