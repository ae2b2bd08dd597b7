// Stand-in for the host: the kinds of text a process prints (its standard output, its error output, the host's own lines).
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputTypes {
  public static final Key<?> SYSTEM = ProcessOutputType.SYSTEM;
  public static final Key<?> STDOUT = ProcessOutputType.STDOUT;
  public static final Key<?> STDERR = ProcessOutputType.STDERR;

  private ProcessOutputTypes() {
  }
}
