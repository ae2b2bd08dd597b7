package com.intellij.lang.javascript.psi;

/** An element that carries type information. */
public interface JSTypeInfoOwner extends JSElement {
}
