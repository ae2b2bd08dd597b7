// Stand-in for the host: a walk over files and directories that may skip an item by its name first.
package com.intellij.psi.search;

import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

public interface PsiFileSystemItemProcessor extends PsiElementProcessor<PsiFileSystemItem> {
  boolean acceptItem(@NotNull String name, boolean isDirectory);
}
