package com.intellij.lang.javascript.psi;

/**
 * An element that declares implicit elements (names it defines without declaring them in code).
 */
public interface JSImplicitElementProvider extends JSElement {
}
