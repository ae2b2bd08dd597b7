package com.intellij.lang.javascript.refactoring.introduce;

import org.jetbrains.annotations.Nullable;

/** What the user chose for an introduced entity: its name, its type and whether every occurrence is replaced. */
public interface BaseIntroduceSettings {
  boolean isReplaceAllOccurrences();

  String getVariableName();

  /** The type text written for the entity, or null for none. */
  @Nullable
  String getVariableType();
}
