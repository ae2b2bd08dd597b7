package com.intellij.lang.javascript.psi.stubs;

import org.jetbrains.annotations.Nullable;

/** What an implicit element is made of, as framework handlers index it. */
public interface JSImplicitElementStructure {
  @Nullable
  String getQualifiedName();

  /** A free-form mark a framework gives the element, or null. */
  @Nullable
  String getUserString();
}
