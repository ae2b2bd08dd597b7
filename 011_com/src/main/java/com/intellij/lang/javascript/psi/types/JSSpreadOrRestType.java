package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;

/**
 * The type of a spread ({@code ...x}) or of a rest parameter: wraps the type spread or gathered.
 */
public interface JSSpreadOrRestType extends JSType {
  @NotNull
  JSType getInnerType();
}
