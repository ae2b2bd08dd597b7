package com.intellij.javascript.testing;

import com.intellij.javascript.testFramework.JsTestElementPath;
import com.intellij.javascript.testFramework.util.EscapeUtils;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** The failed lines of JavaScript tests, by the location URLs the test runners give their tests. */
public final class JSTestFailedLineManager {
  private JSTestFailedLineManager() {
  }

  /**
   * The location URL of the test or suite at {@code path}, as JSTestLocationProvider reads it: {@code test://} for a test,
   * {@code suite://} for a suite, then the names, outermost first, separated by '.' as {@link EscapeUtils#join} joins them; with {@code withTestFilePath} the first segment is the path of the test's file.
   */
  public static @NotNull String locationUrl(@NotNull JsTestElementPath path, boolean withTestFilePath) {
    List<String> segments = new ArrayList<>();
    if (withTestFilePath) {
      PsiFile file = path.getTestElement().getContainingFile();
      VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
      if (virtualFile != null) segments.add(virtualFile.getPath());
    }
    segments.addAll(path.getSuiteNames());
    if (path.getTestName() != null) segments.add(path.getTestName());
    return (path.getTestName() != null ? "test://" : "suite://") + EscapeUtils.join(segments, '.');
  }
}
