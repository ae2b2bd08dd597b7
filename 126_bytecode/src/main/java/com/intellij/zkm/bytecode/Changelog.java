package com.intellij.zkm.bytecode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The obfuscator's change log: per obfuscated class name, what it was originally.
 */
interface Changelog {
  /**
   * @return the data of the obfuscated class, or null when the log does not name it
   */
  @Nullable ClassData getClassData(@NotNull String className);
}
