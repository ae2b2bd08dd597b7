package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSField;

/** A field of a TypeScript class. */
public interface TypeScriptField extends JSField {
}
