/*
 * Reads a class stream and maps each method to the calls it makes on one source line.
 */
package com.intellij.zkm.bytecode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

interface InvocationReader {
  @NotNull Map<Signature, Set<Invocation>> read(@NotNull InputStream in, int line)
      throws IOException;
}
