// Stand-in for the host: the base of an inspection as a profile holds it.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

public abstract class InspectionProfileEntry {
  /** The suppressors for the element's language: the stand-in host has none. */
  public static @NotNull Set<InspectionSuppressor> getSuppressors(@NotNull PsiElement element) {
    return Collections.emptySet();
  }

  /** The short name of an inspection class name: the name without its "Inspection" ending. */
  public static @NotNull String getShortName(@NotNull String className) {
    return className.endsWith("Inspection") ? className.substring(0, className.length() - "Inspection".length()) : className;
  }
}
