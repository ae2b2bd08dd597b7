package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the types and classes of a type hierarchy; returning false stops the walk.
 */
public interface JSHierarchyProcessor {
  /** A base type found in the given file. */
  boolean process(@NotNull JSType type, @NotNull VirtualFile file);

  /** A class of the hierarchy; classes go on by default. */
  default boolean processClass(@NotNull JSClass aClass) {
    return true;
  }
}
