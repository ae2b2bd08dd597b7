// Stand-in for the host: keeps the targets of an element's file references across a move and binds them again after it.
package com.intellij.refactoring.move;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Map;

public final class FileReferenceContextUtil {
  private FileReferenceContextUtil() {
  }

  /** The targets of the element's file references by reference text; no file references are found here. */
  public static @NotNull Map<String, PsiFileSystemItem> encodeFileReferences(@NotNull PsiElement element) {
    return Collections.emptyMap();
  }

  /** Binds the file references of the element again to the targets kept before the move; none here. */
  public static void decodeFileReferences(@NotNull PsiElement element) {
  }

  /** Binds the file references within the range to the given targets; none here. */
  public static void decodeFileReferences(@NotNull PsiElement element, @NotNull Map<String, PsiFileSystemItem> map,
                                          @NotNull TextRange range) {
  }
}
