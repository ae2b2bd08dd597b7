package com.intellij.javascript;

import com.intellij.execution.ExecutionException;
import com.intellij.util.PathUtil;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/** The helper scripts shipped with the plug-in, in the 'helpers' directory beside its classes. */
public final class HelperFilesLocator {
  private HelperFilesLocator() {
  }

  public static @NotNull File getBundledHelpersDir() {
    String classesPath = PathUtil.getJarPathForClass(HelperFilesLocator.class);
    File parent = classesPath != null ? new File(classesPath).getParentFile() : null;
    return new File(parent != null ? parent : new File("."), "helpers");
  }

  /** The absolute path of a helper, given relative to the helpers directory. */
  public static @NotNull String resolvePathForExecution(@NotNull String relativePath) {
    return new File(getBundledHelpersDir(), relativePath).getAbsolutePath();
  }

  /** As {@link #resolvePathForExecution}, failing when the helper is not there. */
  public static @NotNull String resolvePathOrThrowExecutionExecution(@NotNull String relativePath) throws ExecutionException {
    File file = new File(getBundledHelpersDir(), relativePath);
    if (!file.exists()) {
      throw new ExecutionException("Cannot find bundled helper " + file.getAbsolutePath());
    }
    return file.getAbsolutePath();
  }
}
