package com.intellij.zkm.bytecode;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the class files of the original (not obfuscated) classes, by class name.
 */
interface ClassProvider {
  boolean contains(@NotNull String className);

  /**
   * A new stream of the class file; the caller closes it.
   */
  @NotNull InputStream getInputStream(@NotNull String className) throws IOException;
}
