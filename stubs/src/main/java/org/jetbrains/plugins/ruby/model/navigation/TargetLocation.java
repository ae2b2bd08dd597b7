// Stand-in for the Ruby plug-in: where a navigation target is (file path and offset).
package org.jetbrains.plugins.ruby.model.navigation;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import org.jetbrains.annotations.NotNull;

import java.util.Comparator;

public record TargetLocation(@NotNull String path, int offset) implements Comparable<TargetLocation> {
  public static @NotNull TargetLocation fromElement(@NotNull PsiElement element) {
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    return new TargetLocation(file == null ? "" : file.getPath(), element.getTextRange().getStartOffset());
  }

  @Override
  public int compareTo(@NotNull TargetLocation other) {
    return Comparator.comparing(TargetLocation::path).thenComparingInt(TargetLocation::offset).compare(this, other);
  }
}
