package com.intellij.lang.javascript.psi;

/**
 * A parameter item a call passes an argument to, backed by an element of the source: a declared
 * parameter, or a destructuring parameter wrapped so it can stand beside declared ones.
 */
public interface JSParameterItemWithSource extends JSParameterItem {
}
