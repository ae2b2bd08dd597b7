package com.intellij.lang.javascript.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A dotted name, each component with the name of its parent. */
public interface JSQualifiedName {
  @NotNull
  String getName();

  @NotNull
  String getQualifiedName();

  @Nullable
  JSQualifiedName getParent();

  @NotNull
  List<String> toComponents();
}
