package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

/**
 * A TypeScript template literal type.
 */
public interface JSTemplateLiteralType extends JSType {
}
