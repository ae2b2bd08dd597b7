// Stand-in for the host: a kind of text a process prints (standard output, error output, the host's own lines); a coloured kind keeps the plain one it belongs to.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessOutputType extends Key<Object> {
  public static final ProcessOutputType SYSTEM = new ProcessOutputType("system");
  public static final ProcessOutputType STDOUT = new ProcessOutputType("stdout");
  public static final ProcessOutputType STDERR = new ProcessOutputType("stderr");

  private final ProcessOutputType myBaseOutputType;

  public ProcessOutputType(@NotNull String name) {
    this(name, null);
  }

  public ProcessOutputType(@NotNull String name, @Nullable ProcessOutputType baseOutputType) {
    super(name);
    myBaseOutputType = baseOutputType;
  }

  /** The plain kind this kind belongs to: itself when it is a plain one. */
  public @NotNull ProcessOutputType getBaseOutputType() {
    return myBaseOutputType != null ? myBaseOutputType : this;
  }
}
