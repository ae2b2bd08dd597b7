// Stand-in for the host's file index: the index of JavaScript test files by the full names of their tests.
package com.intellij.javascript.testFramework;

import com.intellij.javascript.testFramework.util.JsTestFqn;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public final class JsTestFileByTestNameIndex {
  private JsTestFileByTestNameIndex() {
  }

  /** The files in {@code scope} that hold the test {@code fqn}, other than {@code excludedFile}; this host indexes no files. */
  public static @NotNull List<VirtualFile> findFiles(@NotNull JsTestFqn fqn, @NotNull GlobalSearchScope scope, @Nullable VirtualFile excludedFile) {
    return Collections.emptyList();
  }
}
