package com.intellij.zkm.bytecode;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the change log tells of one obfuscated class.
 */
interface ClassData {
  /**
   * The original class name, or null when the log gives none.
   */
  @Nullable String getClassName();

  /**
   * The original source file name, or null when the log gives none.
   */
  @Nullable String getSourceFile();

  /**
   * The original methods that were given this obfuscated name; empty when none.
   */
  @NotNull Set<Signature> getSignatures(@NotNull String methodName);

  /**
   * The original line number for an obfuscated one; -1 when there is no mapping.
   */
  int getLineNumber(int lineNumber);
}
