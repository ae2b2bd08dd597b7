package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** Something that refers to another by name, possibly after a qualifier: a reference expression or a reference type. */
public interface JSReferenceItem {
  String getReferenceName();

  /** Whether a qualifier comes before the name. */
  default boolean hasQualifier() {
    return false;
  }

  /** The qualifier where it is itself a reference item, or null. */
  @Nullable
  default JSReferenceItem getReferenceItemQualifier() {
    return null;
  }
}
