// Stand-in for the host: paths between files.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PsiFileSystemItemUtil {
  /** The path from the source's folder to the destination (none here). */
  public static @Nullable String getRelativePath(@NotNull PsiFile src, @NotNull PsiFile dst) {
    return null;
  }
}
