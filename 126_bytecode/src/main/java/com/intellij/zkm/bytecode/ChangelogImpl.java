/*
 * Looks up per-class data by name in the map given at construction, returning null for names the
 * map lacks.
 */
package com.intellij.zkm.bytecode;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ChangelogImpl implements Changelog {
  private final Map<String, ClassDataImpl> myClasses;

  ChangelogImpl(Map<String, ClassDataImpl> classes) {
    myClasses = classes;
  }

  @Override
  public @Nullable ClassData getClassData(@NotNull String className) {
    return myClasses.get(className);
  }
}
