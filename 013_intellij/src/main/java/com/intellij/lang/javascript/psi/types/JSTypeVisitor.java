package com.intellij.lang.javascript.psi.types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Told by the type text parser about the parts it reads, with their offsets in the text.
 */
public interface JSTypeVisitor {
  /** A property of a record type: where its label starts, the label, and the text of its type if it has one. */
  default void visitRecordProperty(int labelStart, @NotNull String label, @Nullable String typeText) {
  }

  /** A type name: where it starts, and the name. */
  default void visitSingleType(int nameStart, @NotNull String name) {
  }
}
