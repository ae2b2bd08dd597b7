/*
 * Declares lookups by class name and source line: whether a class is known, which method
 * signatures sit on a line, and which calls are made there.
 */
package com.intellij.zkm.bytecode;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

interface Bytecode {
  boolean contains(@NotNull String className);

  @NotNull Set<Signature> getSignaturesAt(@NotNull String className, int line) throws IOException;

  @NotNull Map<Signature, Set<Invocation>> getInvocationsAt(@NotNull String className, int line)
      throws IOException;
}
