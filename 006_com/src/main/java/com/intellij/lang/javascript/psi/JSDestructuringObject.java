package com.intellij.lang.javascript.psi;

/**
 * An object pattern {@code {a, b: c, ...rest}}.
 */
public interface JSDestructuringObject extends JSDestructuringContainer {
  JSDestructuringProperty[] getProperties();
}
