package com.intellij.lang.javascript.psi;

/**
 * A qualified name in a static or instance context, as a type.
 */
public interface JSNamespace extends JSType {
}
