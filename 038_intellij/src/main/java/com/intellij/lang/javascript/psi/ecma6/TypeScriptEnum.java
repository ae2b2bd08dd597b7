package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/** An enum declaration. */
public interface TypeScriptEnum extends JSClass {
}
