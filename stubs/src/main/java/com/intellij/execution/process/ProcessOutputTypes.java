// Stand-in for the host: the kinds of text a process prints (its standard output, its error output, the host's own lines).
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputTypes {
  public static final Key<?> SYSTEM = Key.create("system");
  public static final Key<?> STDOUT = Key.create("stdout");
  public static final Key<?> STDERR = Key.create("stderr");

  private ProcessOutputTypes() {
  }
}
