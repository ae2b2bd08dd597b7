package com.intellij.lang.javascript.psi;

/**
 * The type of a function: its parameters and return type.
 */
public interface JSFunctionType extends JSType {
}
