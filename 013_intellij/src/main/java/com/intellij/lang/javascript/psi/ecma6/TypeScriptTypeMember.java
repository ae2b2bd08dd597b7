package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/** A member of an object type or interface body. */
public interface TypeScriptTypeMember extends JSElement {
}
