package com.intellij.lang.javascript.psi.types;

/**
 * The type of a rest parameter ({@code ...args: T}).
 */
public interface JSRestType extends JSSpreadOrRestType {
}
