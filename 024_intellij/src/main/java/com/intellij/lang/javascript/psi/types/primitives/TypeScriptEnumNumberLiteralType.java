package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;

/**
 * The number literal type of a TypeScript enum member with a numeric value.
 */
public interface TypeScriptEnumNumberLiteralType extends JSType {
}
