// Stand-in for the host: a change to a file made by a rename (text edits or a file rename).
package com.intellij.refactoring.rename.api;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.text.StringOperation;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public interface FileOperation {
  static @NotNull FileOperation modifyFile(@NotNull PsiFile file, @NotNull Collection<StringOperation> modifications) {
    return new ModifyFile(file, List.copyOf(modifications));
  }

  static @NotNull FileOperation renameFile(@NotNull VirtualFile file, @NotNull String newName) {
    return new RenameFile(file, newName);
  }

  record ModifyFile(@NotNull PsiFile file, @NotNull List<StringOperation> modifications) implements FileOperation {
  }

  record RenameFile(@NotNull VirtualFile file, @NotNull String newName) implements FileOperation {
  }
}
